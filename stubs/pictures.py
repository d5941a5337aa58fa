"""A picture for the stand-ins to serve: a PNG square of one colour, taken from a name."""
import struct
import zlib


def png_square(seed, size=48):
    colour = zlib.crc32(seed.encode()).to_bytes(4, "big")[:3]
    rows = b"".join(b"\x00" + colour * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    # python3 stubs/pictures.py NAME SIZE FILE: the picture for NAME, SIZE pixels square, as FILE.
    import sys
    with open(sys.argv[3], "wb") as out:
        out.write(png_square(sys.argv[1], int(sys.argv[2])))
