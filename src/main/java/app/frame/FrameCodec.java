/*
 * Static helpers that build and parse byte frames: encodeCommand makes a command-only frame,
 * decode checks a received frame and splits it into a FrameMessage, and isAckFrame recognises an
 * acknowledgement. Two layouts are accepted: header 0xAA with a one-byte length, and header 0xBB
 * with a two-byte big-endian length and a trailing XOR checksum.
 */
package app.frame;

import app.error.FrameException;
import app.protocol.FrameMessage;
import java.util.Arrays;

/**
 * 拆包，封包
 */

public abstract class FrameCodec {

    public static byte[] encodeCommand(byte command) {
        // Produces AA 01 cmd, where a length of 1 counts only the command byte, so decode reads it
        // back as a frame with no payload.
        byte[] data = new byte[3];
        data[0] = (byte) 0xAA;
        data[1] = 1;
        data[2] = command;
        return data;
    }

    // 数据帧(0xAA): 帧头+长度+命令+数据
    // 数据帧(0xBB): 帧头+长度+命令+数据+和校验
    public static FrameMessage decode(byte[] data) throws FrameException {
        if (data == null || data.length < 3) {
            throw new FrameException("数据为空或者数据长度过小");
        }
        // As signed Java bytes, -86 is 0xAA and -69 is 0xBB.
        if ((data[0] == -86) || (data[0] == -69)) {
            int index = 0;
            FrameMessage message = new FrameMessage(false);
            message.header = data[0];
            if (message.header == -86) {
                index = 2;
                message.length = data[1] & 0xff;
                // The length counts the command plus the payload, so AA 03 cmd p1 p2 has length 3
                // and is 5 bytes long, which is 3 + 2.
                if (message.length + 2 != data.length) {
                    throw new FrameException("长度字节错误");
                }
            } else if (message.header == -69) {
                index = 3;
                message.length = (data[1] & 0xff) << 8 | (data[2] & 0xff);
                // The 4 extra bytes are the header, the two length bytes and the checksum.
                if (message.length + 4 != data.length) {
                    throw new FrameException("长度字节错误");
                }

                //计算校验和: 从第1个字节到第S-1个字节，按位异或得到的校验和
                byte sum = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    sum ^= data[i];
                }
                if (sum != data[data.length - 1]) {
                    throw new FrameException("和校验失败");
                }
                message.checksum = data[data.length - 1];
            }
            message.command = data[index];
            index++;
            // A length of 1 means a command with no payload, so payload is never assigned here.
            if (message.length == 1) {
                message.payloadLength = 0;
                return message;
            }
            if (message.header == -86) {
                message.payload = Arrays.copyOfRange(data, index, data.length);
            } else if (message.header == -69) {
                message.payload = Arrays.copyOfRange(data, index, data.length - 1);
            }
            message.payloadLength = message.payload.length;
            return message;
        }
        throw new FrameException("帧头错误");
    }

    /**
     * Matches only a 3-byte 0xAA frame whose command byte is 0xFE (-2); the length byte is not
     * checked.
     */
    public static boolean isAckFrame(byte[] data) {
        if (data == null || data.length != 3) {
            return false;
        }
        if (data[0] != -86) {
            return false;
        }
        if (data[2] != -2) {
            return false;
        }
        return true;
    }

}
