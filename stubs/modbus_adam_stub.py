#!/usr/bin/env python3
"""
Stand-in for an ADAM digital I/O unit (the DMI device the general server polls over Modbus/TCP).
It answers only what the general server sends: function 1 (read coils; 12 inputs from address 0)
and function 15 (write multiple coils; the 6 outputs at 0x10), unit 1, replying with the
request's transaction id.

Start: modbus_adam_stub.py [address] [port] [control-port]   (defaults 127.0.0.2 502 8096)
The unit's address is DMI_COMMALIST_IPS in table DmiConf (e.g. 127.0.0.2); the general server
always uses port 502. Inputs are set through the control port, one line per command:
  set PIN 0|1      sets input PIN (0..11)
  get              prints the inputs and outputs
"""
import socket
import socketserver
import sys
import threading

inputs = [0] * 12
outputs = {}
lock = threading.Lock()


def bits_to_bytes(bits):
    out = bytearray((len(bits) + 7) // 8)
    for i, b in enumerate(bits):
        if b:
            out[i // 8] |= 1 << (i % 8)
    return bytes(out)


class Modbus(socketserver.BaseRequestHandler):
    def handle(self):
        print('modbus connection from %s:%d' % self.client_address, flush=True)
        buf = b''
        while True:
            data = self.request.recv(512)
            if not data:
                return
            buf += data
            while len(buf) >= 7:
                length = int.from_bytes(buf[4:6], 'big')
                if len(buf) < 6 + length:
                    break
                frame, buf = buf[:6 + length], buf[6 + length:]
                tid, unit, fc, pdu = frame[0:2], frame[6], frame[7], frame[8:]
                start = int.from_bytes(pdu[0:2], 'big')
                count = int.from_bytes(pdu[2:4], 'big')
                if fc == 1:
                    with lock:
                        bits = [inputs[a] if a < 12 else outputs.get(a, 0) for a in range(start, start + count)]
                    payload = bytes([unit, 1]) + bytes([len(bits_to_bytes(bits))]) + bits_to_bytes(bits)
                elif fc == 15:
                    values = pdu[5:]
                    with lock:
                        for i in range(count):
                            outputs[start + i] = (values[i // 8] >> (i % 8)) & 1
                        state = [outputs[start + i] for i in range(count)]
                    print('coils written at 0x%02x: %s' % (start, state), flush=True)
                    payload = bytes([unit, 15]) + pdu[0:4]
                else:
                    payload = bytes([unit, fc | 0x80, 1])
                self.request.sendall(tid + b'\x00\x00' + len(payload).to_bytes(2, 'big') + payload)


class Control(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            self.commands()
        except OSError:
            pass   # the sender closed the connection

    def commands(self):
        for line in self.rfile:
            parts = line.decode().split()
            if len(parts) == 3 and parts[0] == 'set':
                with lock:
                    inputs[int(parts[1])] = int(parts[2])
                print('input %s = %s' % (parts[1], parts[2]), flush=True)
            with lock:
                self.wfile.write(('inputs %s outputs %s\n' % (inputs, dict(sorted(outputs.items())))).encode())


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main(argv):
    address = argv[0] if len(argv) > 0 else '127.0.0.2'
    port = int(argv[1]) if len(argv) > 1 else 502
    control = int(argv[2]) if len(argv) > 2 else 8096
    threading.Thread(target=Server(('127.0.0.1', control), Control).serve_forever, daemon=True).start()
    print('ADAM stand-in on %s:%d, control on 127.0.0.1:%d' % (address, port, control), flush=True)
    Server((address, port), Modbus).serve_forever()


if __name__ == '__main__':
    main(sys.argv[1:])
