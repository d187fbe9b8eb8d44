package com.taltefen.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the firmware files that the app's server publishes for the lock (an nRF51822). Builds, in
 * memory, a Nordic DFU package for a hardware code and its firmware/software codes: a zip holding
 * manifest.json, the application image (.bin) and its legacy init packet (.dat: device type, revision,
 * application version, soft-device list and the CRC-16 of the image). The image itself is a small made-up
 * one that carries its version codes; flashing it is the device's part.
 */
public class DfuPackage {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final String BIN_NAME = "nrf51822_xxac.bin";
    private static final String DAT_NAME = "nrf51822_xxac.dat";

    public static byte[] build(String hardwareCode, String fwCode, String swCode) throws IOException {
        byte[] bin = image(hardwareCode, fwCode, swCode);
        byte[] dat = initPacket(Long.parseLong(fwCode + swCode, 16), bin);
        String manifest = "{\n"
                + "    \"manifest\": {\n"
                + "        \"application\": {\n"
                + "            \"bin_file\": \"" + BIN_NAME + "\",\n"
                + "            \"dat_file\": \"" + DAT_NAME + "\"\n"
                + "        }\n"
                + "    }\n"
                + "}\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        put(zip, "manifest.json", manifest.getBytes(ASCII));
        put(zip, BIN_NAME, bin);
        put(zip, DAT_NAME, dat);
        zip.close();
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * An 8 KB word-aligned image: a header naming the codes, then bytes derived from them.
     */
    private static byte[] image(String hardwareCode, String fwCode, String swCode) {
        byte[] bin = new byte[8 * 1024];
        byte[] header = ("TALTEFEN HW" + hardwareCode + " FW" + fwCode + " SW" + swCode).getBytes(ASCII);
        System.arraycopy(header, 0, bin, 0, header.length);
        int seed = (fwCode + swCode).hashCode();
        for (int i = header.length; i < bin.length; i++) {
            seed = seed * 1103515245 + 12345;
            bin[i] = (byte) (seed >>> 16);
        }
        return bin;
    }

    private static byte[] initPacket(long appVersion, byte[] bin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 0xFFFF);                // device type: any
        le16(out, 0xFFFF);                // device revision: any
        le16(out, (int) appVersion);      // application version, 32 bits
        le16(out, (int) (appVersion >>> 16));
        le16(out, 1);                     // one soft device entry
        le16(out, 0xFFFE);                // any soft device
        le16(out, crc16(bin));
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    /**
     * CRC-16-CCITT (start 0xFFFF), as the DFU bootloader checks the image.
     */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc >>> 8) & 0xFF) | ((crc << 8) & 0xFFFF);
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >>> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc & 0xFFFF;
    }
}
