/*
 * Robolectric tests of helpers the ICAP code relies on: typed IcapSdkMessage fields round-tripped
 * through an Android Message, its errors for missing or mistyped keys and bad JSON, IcapSdkUtils
 * date text, GZipDecompressor, ICapTransactionManager's private transaction-id extraction, and
 * Util's byte-order reads and swaps. Each test builds its own inputs and none launches the app.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import com.dordaza.icap.android.IcapSdkException;
import com.dordaza.icap.android.IcapSdkMessage;
import com.dordaza.icap.android.IcapSdkUtils;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/** The rules the ICAP jobs rest on: the SDK's messages and dates, gzip, transaction ids, byte order. */
@RunWith(RobolectricTestRunner.class)
public class IcapRulesTest {
    @Test
    public void typedFieldsThroughAnAndroidMessageAndBack() throws Exception {
        UUID guid = UUID.randomUUID();
        // A fixed instant with milliseconds, so the round trip must keep them.
        Date when = new Date(1700000000123L);
        IcapSdkMessage sent = new IcapSdkMessage("PNet.Test");
        sent.setBoolean("boolean", true);
        sent.setChar("char", 'x');
        sent.setDateTime("date", when);
        // BigDecimal equals also compares scale, so 0.10 must come back as 0.10, not 0.1.
        sent.setDecimal("decimal", new BigDecimal("0.10"));
        sent.setDouble("double", 2.5);
        sent.setGuid("guid", guid);
        sent.setInt8("int8", (byte) -65);
        sent.setInt16("int16", (short) -7);
        sent.setInt32("int32", -70000);
        sent.setInt64("int64", 1L << 40);
        sent.setSingle("single", 0.1f);
        sent.setString("string", "text");
        // Unsigned maxima are carried in wider Java types: 65535 in an int, 2^32−1 in a long,
        // 2^64−1 in a BigInteger, 255 in a short.
        sent.setUInt16("uint16", 65535);
        sent.setUInt32("uint32", 4294967295L);
        sent.setUInt64("uint64", new BigInteger("18446744073709551615"));
        sent.setUInt8("uint8", (short) 255);
        sent.setUInt8Array("bytes", new short[] {1, 2, 255});
        // An empty array must survive the round trip too.
        sent.setUInt8Array("no bytes", new short[0]);

        // getMessage builds an Android Message and the constructor parses it back.
        IcapSdkMessage got = new IcapSdkMessage(sent.getMessage());
        assertEquals("PNet.Test", got.getName());
        assertTrue(got.getBoolean("boolean"));
        assertEquals('x', got.getChar("char"));
        assertEquals(when, got.getDateTime("date"));
        assertEquals(new BigDecimal("0.10"), got.getDecimal("decimal"));
        assertEquals(2.5, got.getDouble("double"), 0);
        assertEquals(guid, got.getGuid("guid"));
        assertEquals(-65, got.getInt8("int8"));
        assertEquals(-7, got.getInt16("int16"));
        assertEquals(-70000, got.getInt32("int32"));
        assertEquals(1L << 40, got.getInt64("int64"));
        assertEquals(0.1f, got.getSingle("single"), 0);
        assertEquals("text", got.getString("string"));
        assertEquals(65535, got.getUInt16("uint16"));
        assertEquals(4294967295L, got.getUInt32("uint32"));
        assertEquals(new BigInteger("18446744073709551615"), got.getUInt64("uint64"));
        assertEquals(255, got.getUInt8("uint8"));
        assertArrayEquals(new short[] {1, 2, 255}, got.getUInt8Array("bytes"));
        assertArrayEquals(new short[0], got.getUInt8Array("no bytes"));
        // Each key keeps the type name it was set with.
        assertEquals("UInt32", got.getDataType("uint32"));
    }

    @Test
    public void missingKeysAndBadData() {
        IcapSdkMessage message = new IcapSdkMessage("PNet.Test");
        assertThrows(IcapSdkException.class, () -> message.getString("absent"));
        message.setString("empty", "");
        // An empty value read as a number throws IcapSdkException, while non-numeric text throws
        // NumberFormatException.
        assertThrows(IcapSdkException.class, () -> message.getInt32("empty"));
        message.setString("text", "seven");
        assertThrows(NumberFormatException.class, () -> message.getInt32("text"));

        Message received = Message.obtain();
        Bundle data = new Bundle();
        // The message is read from the bundle's json entry; data that is not a list is rejected
        // with IcapSdkException.
        data.putString("json", "{\"name\":\"PNet.Test\",\"data\":\"not a list\"}");
        received.setData(data);
        assertThrows(IcapSdkException.class, () -> new IcapSdkMessage(received));
        data.putString("json", "not json");
        // Text that is not JSON surfaces as JSONException.
        assertThrows(JSONException.class, () -> new IcapSdkMessage(received));
    }

    @Test
    public void icapDates() {
        Calendar calendar = Calendar.getInstance();
        // clear removes the current time, so every field, milliseconds included, comes from the
        // set calls.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, 5, 10, 20, 30);
        calendar.set(Calendar.MILLISECOND, 7);
        String text = IcapSdkUtils.dateToISO8601(calendar.getTime());
        // The day and the milliseconds appear without zero padding; only this prefix is checked.
        assertTrue(text, text.startsWith("2026-03-5T10:20:30.7"));
        // Parsing the text gives back the same instant.
        assertEquals(calendar.getTime(), IcapSdkUtils.iso8601toDate(text));
        assertThrows(IcapSdkException.class, () -> IcapSdkUtils.iso8601toDate("5 March 2026"));
    }

    @Test
    public void gzipDecompression() throws IOException {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write("RequestId=T1\nreply".getBytes());
        }
        assertEquals("RequestId=T1\nreply", new String(GZipDecompressor.decompress(gzipped.toByteArray())));
        assertNull(GZipDecompressor.decompress(null));
        // Null and empty input both give null; input that is not gzip throws IOException.
        assertNull(GZipDecompressor.decompress(new byte[0]));
        assertThrows(IOException.class, () -> GZipDecompressor.decompress("not gzip".getBytes()));
    }

    @Test
    public void transactionIdFormats() throws Exception {
        // The method is private, so it is reached through reflection.
        Method extract = ICapTransactionManager.class.getDeclaredMethod("ExtractTransactionID", byte[].class);
        extract.setAccessible(true);
        // A manager built with null suffices for the extraction.
        ICapTransactionManager manager = new ICapTransactionManager(null);
        // Cases: the RequestId element; an m2ireqid attribute and a RequestId= line, both keeping
        // only the part from V onward after their NAVIGO prefix; an id that ends at the 0x10 byte;
        // and no id, which gives an empty string.
        String[][] cases = {
            {"<Response><RequestId>T42</RequestId></Response>", "T42"},
            {"<text>m2ireqid='NAVIGO_PRI_1_V3_DC1_FC2_5243'\r\n<body>message</body>", "V3_DC1_FC2_5243"},
            {"HTTP/1.1 200 OK\nRequestId=NAVIGO_TMOB_1_V8_DC3_FC6_3812372191483\nUrlCount: 1", "V8_DC3_FC6_3812372191483"},
            {"T7\u0010body", "T7"},
            {"no transaction id", ""},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], extract.invoke(manager, (Object) c[0].getBytes()));
        }
    }

    @Test
    public void byteOrder() {
        byte[] bytes = {1, 2, 3, 4, 5};
        // Bytes are read big-endian: 1,2,3,4 gives 0x01020304, and offset 1 gives 0x02030405.
        assertEquals(0x01020304, Util.byteArrayToInt32(bytes));
        assertEquals(0x02030405, Util.byteArrayToInt32(bytes, 1));
        // From offset 2 only three bytes remain, which gives 0 instead of an exception.
        assertEquals(0, Util.byteArrayToInt32(bytes, 2));
        // htonl and ntohl both reverse the byte order here: 0x01020304 becomes 0x04030201.
        assertEquals(0x04030201, Util.htonl(0x01020304));
        assertEquals(0x04030201, Util.ntohl(0x01020304));
    }
}
