// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): MP4 (duration from the movie
// header box "mvhd" inside "moov") and MP3 (constant bit rate: the audio bytes over the bit rate
// of the first frame, after any ID3v2 tag).
package com.google.android.exoplayer2.extractor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only MP4 and MP3 are recognised here; the library's factory also makes extractors for formats
 * such as Matroska, Ogg, WAV and MPEG-TS.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        return new Extractor[]{new Mp4Extractor(), new Mp3Extractor()};
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static final class Mp4Extractor implements Extractor {

        private static final int FTYP = 0x66747970;
        private static final int MOOV = 0x6d6f6f76;
        private static final int MVHD = 0x6d766864;

        @Override
        public boolean sniff(byte[] head, int length) {
            return length >= 8 && (((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff)) == FTYP;
        }

        @Override
        public long readDurationMs(InputStream in) throws IOException {
            DataInputStream data = new DataInputStream(in);
            while (true) {
                long size;
                try {
                    size = data.readInt() & 0xffffffffL;
                } catch (EOFException e) {
                    throw new IOException("MP4 without a moov box");
                }
                int type = data.readInt();
                long header = 8;
                if (size == 1) {
                    size = data.readLong();
                    header = 16;
                }
                if (type == MOOV) {
                    return readMoov(data, size - header);
                }
                if (size == 0) {
                    throw new IOException("MP4 without a moov box");
                }
                skipFully(data, size - header);
            }
        }

        private long readMoov(DataInputStream data, long length) throws IOException {
            while (length >= 8) {
                long size = data.readInt() & 0xffffffffL;
                int type = data.readInt();
                if (type == MVHD) {
                    int version = data.readInt() >>> 24;
                    long timescale;
                    long duration;
                    if (version == 1) {
                        skipFully(data, 16);
                        timescale = data.readInt() & 0xffffffffL;
                        duration = data.readLong();
                    } else {
                        skipFully(data, 8);
                        timescale = data.readInt() & 0xffffffffL;
                        duration = data.readInt() & 0xffffffffL;
                    }
                    if (timescale == 0) {
                        throw new IOException("MP4 movie header without a timescale");
                    }
                    return duration * 1000 / timescale;
                }
                if (size < 8) {
                    break;
                }
                skipFully(data, size - 8);
                length -= size;
            }
            throw new IOException("MP4 moov box without a movie header");
        }
    }

    private static final class Mp3Extractor implements Extractor {

        private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

        @Override
        public boolean sniff(byte[] head, int length) {
            return length >= 3 && ((head[0] == 'I' && head[1] == 'D' && head[2] == '3') || isLayer3Sync(head[0], head[1]));
        }

        private static boolean isLayer3Sync(byte b0, byte b1) {
            return (b0 & 0xff) == 0xff && (b1 & 0xe0) == 0xe0 && ((b1 >> 1) & 3) == 1;
        }

        @Override
        public long readDurationMs(InputStream in) throws IOException {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[4];
            data.readFully(header, 0, 3);
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                byte[] rest = new byte[7];
                data.readFully(rest);
                int tagSize = ((rest[3] & 0x7f) << 21) | ((rest[4] & 0x7f) << 14) | ((rest[5] & 0x7f) << 7) | (rest[6] & 0x7f);
                skipFully(data, tagSize);
                data.readFully(header, 0, 3);
            }
            data.readFully(header, 3, 1);
            if (!isLayer3Sync(header[0], header[1])) {
                throw new IOException("MP3 without a frame header");
            }
            boolean mpeg1 = ((header[1] >> 3) & 3) == 3;
            int kbps = (mpeg1 ? KBPS_V1 : KBPS_V2)[(header[2] >> 4) & 0xf];
            if (kbps == 0) {
                throw new IOException("MP3 frame without a bit rate");
            }
            long audioBytes = 4;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = data.read(buffer)) > 0) {
                audioBytes += read;
            }
            // Every frame is assumed to keep the first frame's bit rate. The library's MP3
            // extractor also uses a Xing or VBRI header, when the file has one, to time variable
            // bit rate files.
            return audioBytes * 8 / kbps;
        }
    }
}
