// Stand-in for Flutter's StandardMessageCodec / StandardMethodCodec: a small binary codec of the
// values the app and the Dart side exchange (null, booleans, ints, longs, doubles, strings, bytes,
// lists and maps), with Flutter's type tags.
package messaging;

import app.channel.Result;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandardCodec implements MessageCodec, MethodCodec {
    public static final StandardCodec INSTANCE = new StandardCodec();

    @Override
    public ByteBuffer encodeMessage(Object message) {
        return encode(message);
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        return message == null ? null : read(message.duplicate());
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(call.method, call.arguments);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        ByteBuffer input = message.duplicate();
        String method = (String) read(input);
        return new MethodCall(read(input), method);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(0, result);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(1, errorCode, errorMessage, errorDetails);
    }

    @Override
    public void decodeEnvelope(ByteBuffer envelope, Result result) {
        if (envelope == null) {
            result.notImplemented();
            return;
        }
        ByteBuffer input = envelope.duplicate();
        if (((Integer) read(input)) == 0) {
            result.success(read(input));
        } else {
            result.error((String) read(input), (String) read(input), read(input));
        }
    }

    private static ByteBuffer encode(Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            for (Object value : values) {
                write(output, value);
            }
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    private static void write(DataOutputStream output, Object value) throws IOException {
        if (value == null) {
            output.writeByte(0);
        } else if (value instanceof Boolean) {
            output.writeByte((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            output.writeByte(3);
            output.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            output.writeByte(4);
            output.writeLong((Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            output.writeByte(6);
            output.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof CharSequence) {
            byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
            output.writeByte(7);
            output.writeInt(text.length);
            output.write(text);
        } else if (value instanceof byte[]) {
            output.writeByte(8);
            output.writeInt(((byte[]) value).length);
            output.write((byte[]) value);
        } else if (value instanceof List) {
            output.writeByte(12);
            output.writeInt(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                write(output, item);
            }
        } else if (value instanceof Map) {
            output.writeByte(13);
            output.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(output, entry.getKey());
                write(output, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
        }
    }

    private static Object read(ByteBuffer input) {
        int type = input.get();
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                return input.getInt();
            case 4:
                return input.getLong();
            case 6:
                return input.getDouble();
            case 7:
            case 8:
                byte[] bytes = new byte[input.getInt()];
                input.get(bytes);
                return type == 7 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            case 12:
                int size = input.getInt();
                List<Object> list = new ArrayList<>(size);
                for (int index = 0; index < size; index++) {
                    list.add(read(input));
                }
                return list;
            case 13:
                int entries = input.getInt();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int index = 0; index < entries; index++) {
                    map.put(read(input), read(input));
                }
                return map;
            default:
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }
}
