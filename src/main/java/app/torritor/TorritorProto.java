package app.torritor;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class TorritorProto {
    public static final class BackupInfo extends GeneratedMessageLite implements BackupInfoOrBuilder {
        public static final int BACKUP_VERSION_FIELD_NUMBER = 2;
        private static final BackupInfo DEFAULT_INSTANCE;
        public static final int CONTENTS_FIELD_NUMBER = 4;
        public static final int CREATED_AT_FIELD_NUMBER = 3;
        public static final int GRID_STATE_FIELD_NUMBER = 7;
        public static final int TORRITOR_VERSION_FIELD_NUMBER = 1;
        private static volatile Parser PARSER = null;
        public static final int PREVIEW_DARK_TEXT_FIELD_NUMBER = 8;
        public static final int PREVIEW_HEIGHT_FIELD_NUMBER = 6;
        public static final int PREVIEW_WIDTH_FIELD_NUMBER = 5;
        private int backupVersion_;
        private int bitField0_;
        private int contents_;
        private Timestamp createdAt_;
        private GridState gridState_;
        private int torritorVersion_;
        private boolean previewDarkText_;
        private int previewHeight_;
        private int previewWidth_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder implements BackupInfoOrBuilder {
            private Builder() {
                super(BackupInfo.sharedDefaultInstance());
            }

            public Builder clearBackupVersion() {
                copyOnWrite();
                BackupInfo.resetBackupVersion((BackupInfo) this.instance);
                return this;
            }

            public Builder clearContents() {
                copyOnWrite();
                BackupInfo.resetContents((BackupInfo) this.instance);
                return this;
            }

            public Builder clearCreatedAt() {
                copyOnWrite();
                BackupInfo.resetCreatedAt((BackupInfo) this.instance);
                return this;
            }

            public Builder clearGridState() {
                copyOnWrite();
                BackupInfo.resetGridState((BackupInfo) this.instance);
                return this;
            }

            public Builder clearTorritorVersion() {
                copyOnWrite();
                BackupInfo.resetTorritorVersion((BackupInfo) this.instance);
                return this;
            }

            public Builder clearPreviewDarkText() {
                copyOnWrite();
                BackupInfo.resetPreviewDarkText((BackupInfo) this.instance);
                return this;
            }

            public Builder clearPreviewHeight() {
                copyOnWrite();
                BackupInfo.resetPreviewHeight((BackupInfo) this.instance);
                return this;
            }

            public Builder clearPreviewWidth() {
                copyOnWrite();
                BackupInfo.resetPreviewWidth((BackupInfo) this.instance);
                return this;
            }

            @Override
            public int getBackupVersion() {
                return ((BackupInfo) this.instance).getBackupVersion();
            }

            @Override
            public int getContents() {
                return ((BackupInfo) this.instance).getContents();
            }

            @Override
            public Timestamp getCreatedAt() {
                return ((BackupInfo) this.instance).getCreatedAt();
            }

            @Override
            public GridState getGridState() {
                return ((BackupInfo) this.instance).getGridState();
            }

            @Override
            public int getTorritorVersion() {
                return ((BackupInfo) this.instance).getTorritorVersion();
            }

            @Override
            public boolean getPreviewDarkText() {
                return ((BackupInfo) this.instance).getPreviewDarkText();
            }

            @Override
            public int getPreviewHeight() {
                return ((BackupInfo) this.instance).getPreviewHeight();
            }

            @Override
            public int getPreviewWidth() {
                return ((BackupInfo) this.instance).getPreviewWidth();
            }

            @Override
            public boolean hasCreatedAt() {
                return ((BackupInfo) this.instance).hasCreatedAt();
            }

            @Override
            public boolean hasGridState() {
                return ((BackupInfo) this.instance).hasGridState();
            }

            public Builder mergeCreatedAt(Timestamp timestamp) {
                copyOnWrite();
                BackupInfo.applyMergeCreatedAt((BackupInfo) this.instance, timestamp);
                return this;
            }

            public Builder mergeGridState(GridState value) {
                copyOnWrite();
                BackupInfo.applyMergeGridState((BackupInfo) this.instance, value);
                return this;
            }

            public Builder setBackupVersion(int v) {
                copyOnWrite();
                BackupInfo.applyBackupVersion((BackupInfo) this.instance, v);
                return this;
            }

            public Builder setContents(int v) {
                copyOnWrite();
                BackupInfo.applyContents((BackupInfo) this.instance, v);
                return this;
            }

            public Builder setCreatedAt(Timestamp.Builder timestampBuilder) {
                copyOnWrite();
                BackupInfo.applyCreatedAt((BackupInfo) this.instance, timestampBuilder.build());
                return this;
            }

            public Builder setCreatedAt(Timestamp timestamp) {
                copyOnWrite();
                BackupInfo.applyCreatedAt((BackupInfo) this.instance, timestamp);
                return this;
            }

            public Builder setGridState(GridState.Builder gridStateBuilder) {
                copyOnWrite();
                BackupInfo.applyGridState((BackupInfo) this.instance, (GridState) gridStateBuilder.build());
                return this;
            }

            public Builder setGridState(GridState value) {
                copyOnWrite();
                BackupInfo.applyGridState((BackupInfo) this.instance, value);
                return this;
            }

            public Builder setTorritorVersion(int v) {
                copyOnWrite();
                BackupInfo.applyTorritorVersion((BackupInfo) this.instance, v);
                return this;
            }

            public Builder setPreviewDarkText(boolean v) {
                copyOnWrite();
                BackupInfo.applyPreviewDarkText((BackupInfo) this.instance, v);
                return this;
            }

            public Builder setPreviewHeight(int v) {
                copyOnWrite();
                BackupInfo.applyPreviewHeight((BackupInfo) this.instance, v);
                return this;
            }

            public Builder setPreviewWidth(int v) {
                copyOnWrite();
                BackupInfo.applyPreviewWidth((BackupInfo) this.instance, v);
                return this;
            }

        }

        private BackupInfo() {
        }

        private void clearBackupVersion() {
            this.backupVersion_ = 0;
        }

        private void clearContents() {
            this.contents_ = 0;
        }

        private void clearCreatedAt() {
            this.createdAt_ = null;
            this.bitField0_ &= -2;
        }

        private void clearGridState() {
            this.gridState_ = null;
            this.bitField0_ &= -3;
        }

        private void clearTorritorVersion() {
            this.torritorVersion_ = 0;
        }

        private void clearPreviewDarkText() {
            this.previewDarkText_ = false;
        }

        private void clearPreviewHeight() {
            this.previewHeight_ = 0;
        }

        private void clearPreviewWidth() {
            this.previewWidth_ = 0;
        }

        public static BackupInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void mergeCreatedAt(Timestamp value) {
            value.getClass();
            Timestamp timestamp = this.createdAt_;
            if (timestamp == null || timestamp == Timestamp.getDefaultInstance()) {
                this.createdAt_ = value;
            } else {
                this.createdAt_ = Timestamp.newBuilder(this.createdAt_).mergeFrom(value).buildPartial();
            }
            this.bitField0_ |= 1;
        }

        private void mergeGridState(GridState value) {
            value.getClass();
            GridState gridState = this.gridState_;
            if (gridState == null || gridState == GridState.getDefaultInstance()) {
                this.gridState_ = value;
            } else {
                this.gridState_ = (GridState) GridState.newBuilder(this.gridState_).mergeFrom(value).buildPartial();
            }
            this.bitField0_ |= 2;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(BackupInfo prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        private void setBackupVersion(int v) {
            this.backupVersion_ = v;
        }

        private void setContents(int v) {
            this.contents_ = v;
        }

        private void setCreatedAt(Timestamp value) {
            value.getClass();
            this.createdAt_ = value;
            this.bitField0_ |= 1;
        }

        private void setGridState(GridState value) {
            value.getClass();
            this.gridState_ = value;
            this.bitField0_ |= 2;
        }

        private void setTorritorVersion(int v) {
            this.torritorVersion_ = v;
        }

        private void setPreviewDarkText(boolean value) {
            this.previewDarkText_ = value;
        }

        private void setPreviewHeight(int v) {
            this.previewHeight_ = v;
        }

        private void setPreviewWidth(int v) {
            this.previewWidth_ = v;
        }

        @Override
        public int getBackupVersion() {
            return this.backupVersion_;
        }

        @Override
        public int getContents() {
            return this.contents_;
        }

        @Override
        public Timestamp getCreatedAt() {
            Timestamp timestamp = this.createdAt_;
            return timestamp == null ? Timestamp.getDefaultInstance() : timestamp;
        }

        @Override
        public GridState getGridState() {
            GridState gridState = this.gridState_;
            return gridState == null ? GridState.getDefaultInstance() : gridState;
        }

        @Override
        public int getTorritorVersion() {
            return this.torritorVersion_;
        }

        @Override
        public boolean getPreviewDarkText() {
            return this.previewDarkText_;
        }

        @Override
        public int getPreviewHeight() {
            return this.previewHeight_;
        }

        @Override
        public int getPreviewWidth() {
            return this.previewWidth_;
        }

        @Override
        public boolean hasCreatedAt() {
            return (this.bitField0_ & 1) != 0;
        }

        @Override
        public boolean hasGridState() {
            return (this.bitField0_ & 2) != 0;
        }

        public static Parser parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static BackupInfo parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static BackupInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BackupInfo parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static BackupInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BackupInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BackupInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static BackupInfo parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static BackupInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BackupInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BackupInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static BackupInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BackupInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static void applyBackupVersion(BackupInfo obj, int v) {
            obj.setBackupVersion(v);
        }

        public static void applyContents(BackupInfo obj, int v) {
            obj.setContents(v);
        }

        public static void applyCreatedAt(BackupInfo obj, Timestamp timestamp) {
            obj.setCreatedAt(timestamp);
        }

        public static void applyGridState(BackupInfo obj, GridState value) {
            obj.setGridState(value);
        }

        public static void applyTorritorVersion(BackupInfo obj, int v) {
            obj.setTorritorVersion(v);
        }

        public static void applyMergeCreatedAt(BackupInfo obj, Timestamp timestamp) {
            obj.mergeCreatedAt(timestamp);
        }

        public static void applyMergeGridState(BackupInfo obj, GridState value) {
            obj.mergeGridState(value);
        }

        public static void applyPreviewDarkText(BackupInfo obj, boolean v) {
            obj.setPreviewDarkText(v);
        }

        public static void applyPreviewHeight(BackupInfo obj, int v) {
            obj.setPreviewHeight(v);
        }

        public static void applyPreviewWidth(BackupInfo obj, int v) {
            obj.setPreviewWidth(v);
        }

        public static void resetBackupVersion(BackupInfo obj) {
            obj.clearBackupVersion();
        }

        public static void resetContents(BackupInfo obj) {
            obj.clearContents();
        }

        public static void resetCreatedAt(BackupInfo obj) {
            obj.clearCreatedAt();
        }

        public static void resetGridState(BackupInfo obj) {
            obj.clearGridState();
        }

        public static void resetTorritorVersion(BackupInfo obj) {
            obj.clearTorritorVersion();
        }

        public static void resetPreviewDarkText(BackupInfo obj) {
            obj.clearPreviewDarkText();
        }

        public static void resetPreviewHeight(BackupInfo obj) {
            obj.clearPreviewHeight();
        }

        public static void resetPreviewWidth(BackupInfo obj) {
            obj.clearPreviewWidth();
        }

        public static BackupInfo sharedDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new BackupInfo();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "torritorVersion_", "backupVersion_", "createdAt_", "contents_", "previewWidth_", "previewHeight_", "gridState_", "previewDarkText_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\b\u0000\u0001\u0001\b\b\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u1009\u0000\u0004\u0004\u0005\u0004\u0006\u0004\u0007\u1009\u0001\b\u0007", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (BackupInfo.class) {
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
            BackupInfo defaultInstance = new BackupInfo();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(BackupInfo.class, defaultInstance);
        }
    }

    public interface BackupInfoOrBuilder extends MessageLiteOrBuilder {
        int getBackupVersion();

        int getContents();

        /**
         * Never null: an unset timestamp or grid state reads as its default instance, so use the has
         * methods to detect absence.
         */
        Timestamp getCreatedAt();

        @Override
        MessageLite getDefaultInstanceForType();

        GridState getGridState();

        int getTorritorVersion();

        boolean getPreviewDarkText();

        int getPreviewHeight();

        int getPreviewWidth();

        boolean hasCreatedAt();

        boolean hasGridState();

        @Override
        boolean isInitialized();
    }

    public static final class GridState extends GeneratedMessageLite implements GridStateOrBuilder {
        private static final GridState DEFAULT_INSTANCE;
        public static final int DEVICE_TYPE_FIELD_NUMBER = 3;
        public static final int GRID_SIZE_FIELD_NUMBER = 1;
        public static final int HOTSEAT_COUNT_FIELD_NUMBER = 2;
        private static volatile Parser PARSER = null;
        private int deviceType_;
        private int hotseatCount_;
        private String gridSize_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder implements GridStateOrBuilder {
            private Builder() {
                super(GridState.sharedDefaultInstance());
            }

            public Builder clearDeviceType() {
                copyOnWrite();
                GridState.resetDeviceType((GridState) this.instance);
                return this;
            }

            public Builder clearGridSize() {
                copyOnWrite();
                GridState.resetGridSize((GridState) this.instance);
                return this;
            }

            public Builder clearHotseatCount() {
                copyOnWrite();
                GridState.resetHotseatCount((GridState) this.instance);
                return this;
            }

            @Override
            public int getDeviceType() {
                return ((GridState) this.instance).getDeviceType();
            }

            @Override
            public String getGridSize() {
                return ((GridState) this.instance).getGridSize();
            }

            @Override
            public ByteString getGridSizeBytes() {
                return ((GridState) this.instance).getGridSizeBytes();
            }

            @Override
            public int getHotseatCount() {
                return ((GridState) this.instance).getHotseatCount();
            }

            public Builder setDeviceType(int v) {
                copyOnWrite();
                GridState.applyDeviceType((GridState) this.instance, v);
                return this;
            }

            public Builder setGridSize(String gridSize) {
                copyOnWrite();
                GridState.applyGridSize((GridState) this.instance, gridSize);
                return this;
            }

            public Builder setGridSizeBytes(ByteString bytes) {
                copyOnWrite();
                GridState.applyGridSizeBytes((GridState) this.instance, bytes);
                return this;
            }

            public Builder setHotseatCount(int v) {
                copyOnWrite();
                GridState.applyHotseatCount((GridState) this.instance, v);
                return this;
            }

        }

        private GridState() {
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

        public static GridState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(GridState prototype) {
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

        public static GridState parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static GridState parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GridState parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static GridState parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GridState parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GridState parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GridState parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static GridState parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GridState parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GridState parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GridState parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GridState parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (GridState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static void applyDeviceType(GridState obj, int v) {
            obj.setDeviceType(v);
        }

        public static void applyGridSize(GridState obj, String grid_size) {
            obj.setGridSize(grid_size);
        }

        public static void applyGridSizeBytes(GridState obj, ByteString stringValue) {
            obj.setGridSizeBytes(stringValue);
        }

        public static void applyHotseatCount(GridState obj, int v) {
            obj.setHotseatCount(v);
        }

        public static void resetDeviceType(GridState obj) {
            obj.clearDeviceType();
        }

        public static void resetGridSize(GridState obj) {
            obj.clearGridSize();
        }

        public static void resetHotseatCount(GridState obj) {
            obj.clearHotseatCount();
        }

        public static GridState sharedDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new GridState();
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
                        synchronized (GridState.class) {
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
            GridState defaultInstance = new GridState();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(GridState.class, defaultInstance);
        }
    }

    public interface GridStateOrBuilder extends MessageLiteOrBuilder {
        @Override
        MessageLite getDefaultInstanceForType();

        int getDeviceType();

        String getGridSize();

        /**
         * The UTF-8 encoding of getGridSize. An unset grid size reads as empty, never null.
         */
        ByteString getGridSizeBytes();

        int getHotseatCount();

        @Override
        boolean isInitialized();
    }
}
