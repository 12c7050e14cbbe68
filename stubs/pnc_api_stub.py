#!/usr/bin/env python3
"""
Stand-in for the PNC alarm filtration and suppression APIs that the general server downloads
(CallManagerConf PNC_ALARM_FILTRATION_API_URL and PNC_ALARM_SUPPRESSION_API_URL).

Start: pnc_api_stub.py [port] [filtration.json] [suppression.json]
       (defaults 8098, stubs/pnc-filtration.json, stubs/pnc-suppression.json)
  GET /filtration   the filtration list:  [{"AlarmCode","IncomingCallCode","ConvertToCallCode","StartTime","EndTime"}]
  GET /suppression  the suppression list: [{"AlarmCode","IncomingCallCode","ConvertToCallCode","MinutesToSuppress"}]
The files are read on every request, so they can be changed while it runs.
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8098
files = {'/filtration': sys.argv[2] if len(sys.argv) > 2 else 'stubs/pnc-filtration.json',
         '/suppression': sys.argv[3] if len(sys.argv) > 3 else 'stubs/pnc-suppression.json'}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split('?')[0]
        if path not in files:
            self.send_error(404)
            return
        with open(files[path], 'rb') as f:
            body = f.read()
        print('GET %s -> %d bytes' % (path, len(body)), flush=True)
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    print('PNC API stand-in on http://127.0.0.1:%d/filtration and /suppression' % port, flush=True)
    HTTPServer(('127.0.0.1', port), Handler).serve_forever()
