#!/usr/bin/env python3
"""Stand-in radio station in the style of a Shoutcast v1 server, for the app's live stream.

It is not the real station software: it streams one audio file, over and over, to each listener
that asks for any path, and answers /7.html with the figures it keeps itself, as one line:
current listeners, stream status (1: on the air), peak listeners, maximum listeners, unique
listeners, bitrate in kbps and the song playing.

    python3 stubs/radio_station.py [--port 8766] [--file src/main/assets/tone.wav] [--title TEXT]
"""
import argparse
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Station:
    def __init__(self, path, title, max_listeners):
        with open(path, "rb") as f:
            self.audio = f.read()
        self.title = title
        self.max_listeners = max_listeners
        self.bitrate = self.wav_bitrate() or 128
        self.current = 0
        self.peak = 0
        self.unique = set()
        self.lock = threading.Lock()

    def wav_bitrate(self):
        """kbps of a PCM WAV file, read from its header; None for any other file."""
        if self.audio[:4] != b"RIFF" or self.audio[8:12] != b"WAVE":
            return None
        return int.from_bytes(self.audio[28:32], "little") * 8 // 1000

    def listen(self, address):
        with self.lock:
            if self.current >= self.max_listeners:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.unique.add(address)
            return True

    def leave(self):
        with self.lock:
            self.current -= 1

    def figures(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (self.current, self.peak, self.max_listeners,
                                             len(self.unique), self.bitrate, self.title)


class Handler(BaseHTTPRequestHandler):
    station = None

    def do_GET(self):
        if self.path.split("?")[0] == "/7.html":
            body = ("<html><body>%s</body></html>" % self.station.figures()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        if not self.station.listen(self.client_address[0]):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav" if self.station.wav_bitrate() else "audio/mpeg")
            self.send_header("icy-name", self.station.title)
            self.send_header("icy-br", str(self.station.bitrate))
            self.end_headers()
            # Paced at the file's own rate, as a station on the air
            chunk = max(self.station.bitrate * 1000 // 8 // 10, 1024)
            while True:
                for start in range(0, len(self.station.audio), chunk):
                    self.wfile.write(self.station.audio[start:start + chunk])
                    time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            self.station.leave()

    def log_message(self, fmt, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--file", default=os.path.join(here, "..", "src", "main", "assets", "tone.wav"))
    parser.add_argument("--title", default="Tone, 440 Hz, on the air")
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    Handler.station = Station(args.file, args.title, args.max_listeners)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print("radio station on http://localhost:%d/stream, figures on /7.html" % args.port)
    server.serve_forever()


if __name__ == "__main__":
    main()
