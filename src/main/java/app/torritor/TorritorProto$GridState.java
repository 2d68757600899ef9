package app.torritor;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class TorritorProto$GridState extends GeneratedMessageLite implements TorritorProto$GridStateOrBuilder {
    private static final TorritorProto$GridState DEFAULT_INSTANCE;
    public static final int DEVICE_TYPE_FIELD_NUMBER = 3;
    public static final int GRID_SIZE_FIELD_NUMBER = 1;
    public static final int HOTSEAT_COUNT_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    private int deviceType_;
    private int hotseatCount_;
    private String gridSize_;

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder implements TorritorProto$GridStateOrBuilder {
        private Builder() {
            super(TorritorProto$GridState.sharedDefaultInstance());
        }

        public Builder clearDeviceType() {
            copyOnWrite();
            TorritorProto$GridState.resetDeviceType((TorritorProto$GridState) this.instance);
            return this;
        }

        public Builder clearGridSize() {
            copyOnWrite();
            TorritorProto$GridState.resetGridSize((TorritorProto$GridState) this.instance);
            return this;
        }

        public Builder clearHotseatCount() {
            copyOnWrite();
            TorritorProto$GridState.resetHotseatCount((TorritorProto$GridState) this.instance);
            return this;
        }

        @Override
        public int getDeviceType() {
            return ((TorritorProto$GridState) this.instance).getDeviceType();
        }

        @Override
        public String getGridSize() {
            return ((TorritorProto$GridState) this.instance).getGridSize();
        }

        @Override
        public ByteString getGridSizeBytes() {
            return ((TorritorProto$GridState) this.instance).getGridSizeBytes();
        }

        @Override
        public int getHotseatCount() {
            return ((TorritorProto$GridState) this.instance).getHotseatCount();
        }

        public Builder setDeviceType(int v) {
            copyOnWrite();
            TorritorProto$GridState.applyDeviceType((TorritorProto$GridState) this.instance, v);
            return this;
        }

        public Builder setGridSize(String gridSize) {
            copyOnWrite();
            TorritorProto$GridState.applyGridSize((TorritorProto$GridState) this.instance, gridSize);
            return this;
        }

        public Builder setGridSizeBytes(ByteString bytes) {
            copyOnWrite();
            TorritorProto$GridState.applyGridSizeBytes((TorritorProto$GridState) this.instance, bytes);
            return this;
        }

        public Builder setHotseatCount(int v) {
            copyOnWrite();
            TorritorProto$GridState.applyHotseatCount((TorritorProto$GridState) this.instance, v);
            return this;
        }

    }

    private TorritorProto$GridState() {
        this.gridSize_ = "";
    }

    private void clearDeviceType() {
        this.deviceType_ = 0;
    }

    private void clearGridSize() {
        this.gridSize_ = getDefaultInstance().getGridSize();
    }

    private void clearHotseatCount() {
        this.hotseatCount_ = 0;
    }

    public static TorritorProto$GridState getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) ((Builder) DEFAULT_INSTANCE.createBuilder());
    }

    public static Builder newBuilder(TorritorProto$GridState prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    private void setDeviceType(int v) {
        this.deviceType_ = v;
    }

    private void setGridSize(String gridSize) {
        gridSize.getClass();
        this.gridSize_ = gridSize;
    }

    private void setGridSizeBytes(ByteString bytes) {
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.gridSize_ = bytes.toStringUtf8();
    }

    private void setHotseatCount(int v) {
        this.hotseatCount_ = v;
    }

    @Override
    public int getDeviceType() {
        return this.deviceType_;
    }

    @Override
    public String getGridSize() {
        return this.gridSize_;
    }

    @Override
    public ByteString getGridSizeBytes() {
        return ByteString.copyFromUtf8(this.gridSize_);
    }

    @Override
    public int getHotseatCount() {
        return this.hotseatCount_;
    }

    public static Parser parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static TorritorProto$GridState parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static TorritorProto$GridState parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TorritorProto$GridState parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TorritorProto$GridState parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TorritorProto$GridState parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TorritorProto$GridState parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TorritorProto$GridState parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TorritorProto$GridState parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TorritorProto$GridState parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TorritorProto$GridState parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TorritorProto$GridState parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TorritorProto$GridState parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static void applyDeviceType(TorritorProto$GridState obj, int v) {
        obj.setDeviceType(v);
    }

    public static void applyGridSize(TorritorProto$GridState obj, String grid_size) {
        obj.setGridSize(grid_size);
    }

    public static void applyGridSizeBytes(TorritorProto$GridState obj, ByteString stringValue) {
        obj.setGridSizeBytes(stringValue);
    }

    public static void applyHotseatCount(TorritorProto$GridState obj, int v) {
        obj.setHotseatCount(v);
    }

    public static void resetDeviceType(TorritorProto$GridState obj) {
        obj.clearDeviceType();
    }

    public static void resetGridSize(TorritorProto$GridState obj) {
        obj.clearGridSize();
    }

    public static void resetHotseatCount(TorritorProto$GridState obj) {
        obj.clearHotseatCount();
    }

    public static TorritorProto$GridState sharedDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new TorritorProto$GridState();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"gridSize_", "hotseatCount_", "deviceType_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0208\u0002\u0004\u0003\u0004", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (TorritorProto$GridState.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            default:
                throw null;
        }
    }

    static {
        TorritorProto$GridState torritorProto$GridState = new TorritorProto$GridState();
        DEFAULT_INSTANCE = torritorProto$GridState;
        GeneratedMessageLite.registerDefaultInstance(TorritorProto$GridState.class, torritorProto$GridState);
    }
}
