#!/usr/bin/env python3
"""
Stand-in for the Lekab SMS gateway (REST "send" and "incoming") that the SMS service and the SMS
reply poller call. The programs reach it through the environment variable
DM80_LEKAB_URL=http://127.0.0.1:8099/restsms/lekabrest/

Start: lekab_sms_stub.py [port]                       (default 8099)
  POST .../send      records the SMS and answers {"accepted":[{"to":..,"id":..}],"rejected":[]}
  POST .../incoming  answers {"incoming":[replies queued so far],"notfound":[]} and empties the queue
  POST /stub/reply   queues a reply: {"from":"+46701234567","message":"1","resptoid":"<sms id>"}
  GET  /stub/sent    lists the SMS sent so far
"""
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sent = []
replies = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == '/stub/sent':
            with lock:
                self.answer(sent)
        else:
            self.answer({'error': 'not found'}, 404)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        if self.path.endswith('/send'):
            with lock:
                ids = [{'to': to, 'id': 'sms%d' % (len(sent) + i + 1)} for i, to in enumerate(body.get('to', []))]
                sent.append(dict(body, ids=ids))
            print('send %s' % json.dumps(body), flush=True)
            self.answer({'accepted': ids, 'rejected': []})
        elif self.path.endswith('/incoming'):
            with lock:
                out = list(replies)
                replies.clear()
            print('incoming asked by %s -> %d replies' % (body.get('username'), len(out)), flush=True)
            self.answer({'incoming': out, 'notfound': []})
        elif self.path == '/stub/reply':
            reply = {'from': body['from'], 'to': body.get('to', 'DM80'), 'id': 'in%d' % int(time.time() * 1000),
                     'message': body['message'], 'conversation': body.get('conversation', ''),
                     'resptoid': body['resptoid'], 'origmess': body.get('origmess', ''),
                     'time': time.strftime('%Y-%m-%d %H:%M:%S')}
            with lock:
                replies.append(reply)
            self.answer(reply)
        else:
            self.answer({'error': 'not found'}, 404)

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print('Lekab SMS stand-in on http://127.0.0.1:%d/restsms/lekabrest/' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
