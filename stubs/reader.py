#!/usr/bin/env python3
"""Stand-in for a UHF RFID reader device: not a reader, a plain test peer.

It opens a pseudo-terminal and prints the path of the end the library opens (as the UART, BLE
or STREAM port's path, or the USB manager's mSelectPath). Every chunk of bytes it reads there
is printed as hex on a line of its own, and answered with the reply frames given on the
command line in hex, so the tags come from the run's input:

    python3 stubs/reader.py A0130189013000E200001722090123456789AB5A10

It runs until it is stopped.
"""
import os
import pty
import sys
import tty

replies = b"".join(bytes.fromhex(a) for a in sys.argv[1:])
master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
while True:
    data = os.read(master, 1024)
    print(data.hex(" ").upper(), flush=True)
    os.write(master, replies)
