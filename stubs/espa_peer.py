#!/usr/bin/env python3
"""
Stand-in for an ESPA 4.4.4 fire-alarm panel (or the terminal server in front of one), the peer of
the general server's ESPA client and ESPA server.

  listen  PORT CODE TEXT      plays the panel that the ESPA client connects to
                              (SystemParameter 118 = false, SystemParameter 70 = 127.0.0.1:PORT)
  connect HOST PORT CODE TEXT connects to the ESPA server (SystemParameter 118 = true; port is
                              IPCONNECTIONLISTENER_IPPORT, default 4545)
Options: --badbcc sends a wrong checksum; --rounds N polls N more times after the call telegram.

On each connection it sends the polls 31 05 32 05 and 04 32 05, then the call telegram
SOH '1' STX '1' US CODE RS '2' US TEXT ETX BCC (BCC = XOR of the bytes after SOH up to ETX),
and prints every reply as hex (06 ACK, 04 EOT, 15 NACK).
"""
import socket
import sys
import time

SOH, STX, ETX, EOT, ENQ, US, RS = 0x01, 0x02, 0x03, 0x04, 0x05, 0x1F, 0x1E


def telegram(code, text, bad_bcc=False):
    body = bytes([ord('1'), STX, ord('1'), US]) + code.encode('latin-1') + bytes([RS, ord('2'), US]) \
        + text.encode('latin-1') + bytes([ETX])
    bcc = 0
    for b in body:
        bcc ^= b
    if bad_bcc:
        bcc ^= 0xFF
    return bytes([SOH]) + body + bytes([bcc])


def exchange(sock, data, name):
    sock.sendall(data)
    sock.settimeout(3.0)
    try:
        reply = sock.recv(256)
    except socket.timeout:
        reply = b''
    print('%s sent %s reply %s' % (name, data.hex(' '), reply.hex(' ') or '(none)'), flush=True)
    time.sleep(0.5)   # a pause, so the next telegram is read on its own
    return reply


def session(sock, code, text, bad_bcc, rounds):
    time.sleep(1.0)
    exchange(sock, bytes([0x31, ENQ, 0x32, ENQ]), 'poll')
    exchange(sock, bytes([EOT, 0x32, ENQ]), 'poll')
    exchange(sock, telegram(code, text, bad_bcc), 'call')
    for _ in range(rounds):
        time.sleep(1.0)
        exchange(sock, bytes([EOT, 0x32, ENQ]), 'poll')


def main(argv):
    bad = '--badbcc' in argv
    rounds = 0
    if '--rounds' in argv:
        rounds = int(argv[argv.index('--rounds') + 1])
        del argv[argv.index('--rounds'):argv.index('--rounds') + 2]
    args = [a for a in argv if a != '--badbcc']
    if len(args) >= 4 and args[0] == 'listen':
        srv = socket.socket()
        srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        srv.bind(('127.0.0.1', int(args[1])))
        srv.listen(1)
        print('ESPA panel stand-in listening on 127.0.0.1:%s' % args[1], flush=True)
        while True:
            conn, addr = srv.accept()
            print('connection from %s:%d' % addr, flush=True)
            try:
                session(conn, args[2], args[3], bad, rounds)
            except OSError as e:
                print('connection ended: %s' % e, flush=True)
            conn.close()
    elif len(args) >= 5 and args[0] == 'connect':
        sock = socket.create_connection((args[1], int(args[2])))
        session(sock, args[3], args[4], bad, rounds)
        sock.close()
    else:
        print(__doc__)
        sys.exit(2)


if __name__ == '__main__':
    main(sys.argv[1:])
