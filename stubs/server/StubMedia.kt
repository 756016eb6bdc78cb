/*
 * Builds all media in memory on each call, except the lazy video. For the PNG, the seed gives
 * three colour values, each 64 plus seven bits of the seed, and these fill every filter-0 RGB row,
 * which is deflated and wrapped in CRC-checked IHDR, IDAT and IEND chunks. For the video, Bits
 * writes fields most significant bit first and as Exp-Golomb codes, and nal escapes the slice
 * bytes. The video is built by calling moov twice: the first call only measures its size, so the
 * stco offset can point just past the mdat header.
 */
package stub.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Small media files made in code: a solid-colour PNG per image URL, a WebVTT subtitle file, and a 10-second
 * 64x64 H.264 MP4 (one I_PCM key frame, then one skipped P frame per second), all valid for standard decoders,
 * and a static DASH manifest whose one representation is that MP4.
 */
object StubMedia {
    fun subtitles(id: String): String = "WEBVTT\n\n00:00:00.000 --> 00:00:05.000\n$id\n"

    val manifest: String = """<?xml version="1.0"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
 <Period><AdaptationSet mimeType="video/mp4" codecs="avc1.42C00A"><Representation id="1" bandwidth="10000" width="64" height="64"><BaseURL>video.mp4</BaseURL></Representation></AdaptationSet></Period>
</MPD>
"""

    fun png(width: Int, height: Int, seed: Int): ByteArray {
        val r = 64 + (seed and 0x7f)
        val g = 64 + (seed shr 8 and 0x7f)
        val b = 64 + (seed shr 16 and 0x7f)
        val raw = ByteArrayOutputStream()
        val row = ByteArray(1 + width * 3)
        for (x in 0 until width) { row[1 + 3 * x] = r.toByte(); row[2 + 3 * x] = g.toByte(); row[3 + 3 * x] = b.toByte() }
        repeat(height) { raw.write(row) }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val packed = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf))
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val d = DataOutputStream(out)
            d.writeInt(data.size)
            val td = type.toByteArray() + data
            d.write(td)
            d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", ihdr.toByteArray())
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ---- H.264 ----

    private const val MBS = 4 // 64x64 pixels
    private const val FRAMES = 10

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(bits: Int, value: Int) { for (i in bits - 1 downTo 0) bit(value shr i and 1) }
        fun bit(b: Int) { cur = cur shl 1 or b; if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun align() { while (n != 0) bit(0) }
        fun bytes(b: ByteArray) { check(n == 0); out.write(b) }
        fun trailing(): ByteArray { bit(1); align(); return out.toByteArray() }
    }

    /** NAL unit with emulation prevention. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xff
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private val sps = nal(0x67, Bits().run {
        u(8, 66); u(8, 0xC0); u(8, 10) // baseline, constraint_set0/1, level 1.0
        ue(0); ue(0) // sps id, log2_max_frame_num_minus4
        ue(2) // pic_order_cnt_type
        ue(1); bit(0) // max_num_ref_frames, gaps
        ue(MBS - 1); ue(MBS - 1) // width, height in macroblocks
        bit(1); bit(1); bit(0); bit(0) // frame_mbs_only, direct_8x8, no cropping, no VUI
        trailing()
    })

    private val pps = nal(0x68, Bits().run {
        ue(0); ue(0); bit(0); bit(0); ue(0); ue(0); ue(0); bit(0); u(2, 0)
        se(0); se(0); se(0); bit(1); bit(0); bit(0) // qp, qs, chroma offset, deblocking control present
        trailing()
    })

    private val idr = nal(0x65, Bits().run {
        ue(0); ue(7); ue(0); u(4, 0); ue(0) // first mb, I slice, pps, frame_num, idr_pic_id
        bit(0); bit(0); se(0); ue(1) // ref marking, qp delta, deblocking off
        repeat(MBS * MBS) { mb ->
            ue(25); align() // I_PCM
            bytes(ByteArray(256) { (40 + mb * 10).toByte() }); bytes(ByteArray(128) { 128.toByte() })
        }
        trailing()
    })

    private fun skipped(frameNum: Int) = nal(0x41, Bits().run {
        ue(0); ue(5); ue(0); u(4, frameNum % 16) // first mb, P slice, pps, frame_num
        bit(0); bit(0); bit(0); se(0); ue(1) // no override, no list modification, ref marking, qp delta, deblocking off
        ue(MBS * MBS) // every macroblock skipped
        trailing()
    })

    // ---- MP4 ----

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return int(8 + body.size) + type.toByteArray() + body
    }
    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun short(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun ints(vararg v: Int) = v.fold(ByteArray(0)) { a, i -> a + int(i) }
    private val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    val video: ByteArray by lazy {
        val samples = (0 until FRAMES).map { f -> if (f == 0) idr else skipped(f) }.map { int(it.size) + it }
        val timescale = 1000
        val duration = FRAMES * timescale
        val ftyp = box("ftyp", "isom".toByteArray(), int(512), "isomiso2avc1mp41".toByteArray())
        fun moov(chunkOffset: Int): ByteArray {
            val avcC = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 10, 0xFF.toByte(), 0xE1.toByte()), short(sps.size), sps, byteArrayOf(1), short(pps.size), pps)
            val avc1 = box("avc1", ByteArray(6), short(1), ByteArray(16), short(MBS * 16), short(MBS * 16),
                int(0x480000), int(0x480000), int(0), short(1), ByteArray(32), short(0x18), short(0xFFFF), avcC)
            val stbl = box("stbl",
                box("stsd", int(0), int(1), avc1),
                box("stts", int(0), int(1), int(FRAMES), int(timescale)),
                box("stss", int(0), int(1), int(1)),
                box("stsc", int(0), int(1), int(1), int(FRAMES), int(1)),
                box("stsz", int(0), int(0), int(FRAMES), samples.fold(ByteArray(0)) { a, s -> a + int(s.size) }),
                box("stco", int(0), int(1), int(chunkOffset)))
            val minf = box("minf", box("vmhd", int(1), ByteArray(8)), box("dinf", box("dref", int(0), int(1), box("url ", int(1)))), stbl)
            val mdia = box("mdia",
                box("mdhd", int(0), int(0), int(0), int(timescale), int(duration), short(0x55C4), short(0)),
                box("hdlr", int(0), int(0), "vide".toByteArray(), ByteArray(12), "VideoHandler".toByteArray(), ByteArray(1)),
                minf)
            val tkhd = box("tkhd", int(3), int(0), int(0), int(1), int(0), int(duration), ByteArray(8), short(0), short(0), short(0), short(0),
                matrix, int(MBS * 16 shl 16), int(MBS * 16 shl 16))
            val mvhd = box("mvhd", int(0), int(0), int(0), int(timescale), int(duration), int(0x10000), short(0x100), ByteArray(10), matrix, ByteArray(24), int(2))
            return box("moov", mvhd, box("trak", tkhd, mdia))
        }
        val moovSize = moov(0).size
        ftyp + moov(ftyp.size + moovSize + 8) + box("mdat", samples.fold(ByteArray(0)) { a, s -> a + s })
    }
}
