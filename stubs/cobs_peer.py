#!/usr/bin/env python3
"""
Stand-in for the COBS DECT switch (IWU) on the serial line of the general server's COBS pager
service. It plays the switch's side of the link on one end of a pty pair made by socat:

  socat pty,raw,echo=0,link=/dev/ttyCOBS0 pty,raw,echo=0,link=/dev/ttyCOBS1 &
  cobs_peer.py /dev/ttyCOBS1 [control-port]    (default control port 8097)

and the general server opens /dev/ttyCOBS0 (COBS_SERIAL_PORT in ./cobsConf.xml, sample in stubs/cobsConf.xml).
It answers ENQ '1' with the queued events as frames  00 payload DLE RS BCC  (BCC = 8-bit sum of
the payload), then EOT for "no more"; ENQ '2' with ACK; each frame from the server with 00 ACK;
reset DLE ESC with DLE ETB. Pager frames it receives are printed with number and text.
Events are queued through the control port, one line each, e.g.
  ring 12345 | answered 12345 | hungup 12345
which become "Number of Active calls", "Voice connected" and "Voice released" with "PMID: 12345".
"""
import os
import socketserver
import sys
import threading
import time

NUL, EOT, ENQ, ACK, DLE, ETB, RS, ESC = 0x00, 0x04, 0x05, 0x06, 0x10, 0x17, 0x1E, 0x1B
EVENTS = {'ring': 'Number of Active calls: 1', 'answered': 'Voice connected',
          'hungup': 'Voice released'}
pending = []
lock = threading.Lock()


class Control(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            self.queue_lines()
        except OSError:
            pass   # the sender closed the connection

    def queue_lines(self):
        for line in self.rfile:
            parts = line.decode().split()
            if len(parts) == 2 and parts[0] in EVENTS:
                text = '%s PMID: %s' % (EVENTS[parts[0]], parts[1])
                with lock:
                    pending.append(text.encode('ascii'))
                self.wfile.write(('queued: %s\n' % text).encode())


def frame(payload):
    return bytes([NUL]) + payload + bytes([DLE, RS, sum(payload) & 0xFF])


def describe(data):
    if len(data) > 4 and data[1] == 0x21 and data[2] == 0x20:
        fields = data[5:].split(b'\x00')
        return 'pager frame to "%s" text "%s"' % (fields[0].decode('latin-1'), fields[1].decode('latin-1'))
    return 'frame ' + data.hex(' ')


def main(argv):
    port = argv[0]
    control = int(argv[1]) if len(argv) > 1 else 8097
    srv = socketserver.ThreadingTCPServer(('127.0.0.1', control), Control)
    srv.daemon_threads = True
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    fd = os.open(port, os.O_RDWR | os.O_NOCTTY)
    print('COBS switch stand-in on %s, control on 127.0.0.1:%d' % (port, control), flush=True)

    def read():
        b = os.read(fd, 1)
        if not b:
            raise EOFError
        return b[0]

    def write(data):
        os.write(fd, bytes(data))

    waiting_ack = False
    while True:
        b = read()
        if b == ENQ:
            what = read()
            if what == 0x31:
                with lock:
                    event = pending.pop(0) if pending else None
                if event is None:
                    write([EOT])
                else:
                    print('sending event "%s"' % event.decode(), flush=True)
                    write(frame(event))
                    waiting_ack = True
            elif what == 0x32:
                write([ACK])
        elif b == NUL or b == 0x80:
            data = bytearray()
            c = read()
            if waiting_ack and c == ACK:
                # The server acknowledged our frame: send the next event or "no more".
                waiting_ack = False
                with lock:
                    event = pending.pop(0) if pending else None
                if event is None:
                    write([EOT])
                else:
                    print('sending event "%s"' % event.decode(), flush=True)
                    write(frame(event))
                    waiting_ack = True
                continue
            while True:
                if c == DLE:
                    c2 = read()
                    if c2 == RS:
                        read()   # checksum byte
                        break
                    data += bytes([c, c2])
                else:
                    data.append(c)
                c = read()
            print('received ' + describe(bytes([b]) + bytes(data)), flush=True)
            write([NUL, ACK])
        elif b == DLE:
            c = read()
            if c == ESC:
                write([DLE, ETB])
            # DLE ETB NUL closes a sent frame; its NUL is consumed here
            elif c == ETB:
                time.sleep(0.05)
                read()


if __name__ == '__main__':
    main(sys.argv[1:])
