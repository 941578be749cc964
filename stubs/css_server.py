#!/usr/bin/env python3
"""Stand-in for the account (sign-in) service and the CSS device cloud: not the real service.

Serves HTTPS on 127.0.0.1 only, with its own certificate css_server.pem, for the library's tests and example.
Usage: css_server.py PORT KEY:SECRET [KEY:SECRET ...]
"""
import base64, hashlib, hmac, io, json, os, ssl, sys, zipfile
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

SECRETS = dict(pair.split(':', 1) for pair in sys.argv[2:])
FILES = {}
ACCOUNT = ('/3rd_reg', '/active/sms', '/pwd_lost_2', '/pwd_new_2')


def rc4(key, data):
    s, j = list(range(256)), 0
    for i in range(256):
        j = (j + s[i] + key[i % len(key)]) & 0xff
        s[i], s[j] = s[j], s[i]
    out, i, j = bytearray(), 0, 0
    for b in data:
        i = (i + 1) & 0xff
        j = (j + s[i]) & 0xff
        s[i], s[j] = s[j], s[i]
        out.append(b ^ s[(s[i] + s[j]) & 0xff])
    return bytes(out)


def account(form):
    """The fields a signed account call carries, or None when its key or signature is wrong."""
    secret = SECRETS.get(form.get('k'))
    if secret is None:
        return None
    text = rc4(secret.encode(), base64.b64decode(form.get('a', ''))).decode(errors='replace')
    sign = base64.b64encode(hmac.new(secret.encode(), text.encode(), hashlib.sha1).digest()).decode()
    if not hmac.compare_digest(sign, form.get('h', '')):
        return None
    return dict(p.split('=', 1) for p in text.split('&'))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'  # answers Expect: 100-continue

    def answer(self, status, body):
        body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if url.path == '/upload':
            fid = str(len(FILES) + 1)
            FILES[fid] = body
            return self.answer(200, fid.encode())
        form = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
        try:
            if url.path in ACCOUNT:
                fields = account(form)
                return self.answer(200, fields) if fields else self.answer(403, {'error': 'signature'})
            if url.path in ('/resource', '/control', '/dev'):
                return self.answer(200, form)
            if url.path == '/download':
                return self.answer(200, FILES[form['fid']])
            if url.path == '/download_multi':
                out = io.BytesIO()
                with zipfile.ZipFile(out, 'w') as z:
                    for fid in form['params'].split(','):
                        z.writestr(fid, FILES[fid])
                return self.answer(200, out.getvalue())
            if url.path == '/download_multi_tk':
                fids = json.loads(form['params'])
                return self.answer(200, {f: base64.b64encode(FILES[f]).decode() for f in fids})
        except KeyError:
            return self.answer(404, {'error': 'no such file'})
        self.answer(404, {'error': 'no such route'})


if __name__ == '__main__':
    server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(os.path.dirname(__file__), 'css_server.pem'))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
