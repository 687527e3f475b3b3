#!/usr/bin/env python3
"""Stand-in for the ProMicro board with its Hamamatsu C12880MA sensor: a device, not rebuilt here.

It shows itself as a serial port on this machine, a pseudo-terminal linked as /dev/ttyACM0
(or the path given), and sends frames as the sketch parses them: 288 ADC values, each followed
by ",\\r\\n", then "@" and a status line "INTEGTIME <ms>" with "max" or "min" at its limits.
After each frame it waits for the gain character: '+' doubles the integration time, '-' halves it.

Usage: python3 stubs/promicro.py [light level, default 1] [link path, default /dev/ttyACM0]
"""
import math, os, select, signal, sys, time, tty

light = float(sys.argv[1]) if len(sys.argv) > 1 else 1.0
link = sys.argv[2] if len(sys.argv) > 2 else "/dev/ttyACM0"
MIN_TIME, MAX_TIME, DARK = 1, 1000, 50


def spectrum(nm):  # a weak continuum with two lines at 532 nm and 660 nm
    return 0.5 + 8 * math.exp(-((nm - 532) / 6) ** 2) + 5 * math.exp(-((nm - 660) / 6) ** 2)


signal.signal(signal.SIGTERM, lambda *_: sys.exit())  # so that the link goes
master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
shape = [spectrum(333 + i * (1000 - 333) / 288) for i in range(288)]  # pixel i as the sketch scales it
try:
    time_ms = 10
    while True:
        values = [min(1023, int(DARK + light * time_ms * s)) for s in shape]
        limit = " max" if time_ms == MAX_TIME else " min" if time_ms == MIN_TIME else ""
        frame = "".join("%d,\r\n" % v for v in values) + "@INTEGTIME %d%s\r\n" % (time_ms, limit)
        os.write(master, frame.encode())
        # the sketch flushes the port when it opens it: with no answer, measure again
        if select.select([master], [], [], 2)[0]:
            gain = os.read(master, 1)
            if gain == b"+":
                time_ms = min(MAX_TIME, time_ms * 2)
            elif gain == b"-":
                time_ms = max(MIN_TIME, time_ms // 2)
        time.sleep(0.1)
finally:
    os.remove(link)
