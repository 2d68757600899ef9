package app.torritor;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class TorritorProto$BackupInfo extends GeneratedMessageLite implements TorritorProto$BackupInfoOrBuilder {
    public static final int BACKUP_VERSION_FIELD_NUMBER = 2;
    private static final TorritorProto$BackupInfo DEFAULT_INSTANCE;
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
    private TorritorProto$GridState gridState_;
    private int torritorVersion_;
    private boolean previewDarkText_;
    private int previewHeight_;
    private int previewWidth_;

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder implements TorritorProto$BackupInfoOrBuilder {
        private Builder() {
            super(TorritorProto$BackupInfo.sharedDefaultInstance());
        }

        public Builder clearBackupVersion() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetBackupVersion((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearContents() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetContents((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearCreatedAt() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetCreatedAt((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearGridState() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetGridState((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearTorritorVersion() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetTorritorVersion((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearPreviewDarkText() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetPreviewDarkText((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearPreviewHeight() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetPreviewHeight((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        public Builder clearPreviewWidth() {
            copyOnWrite();
            TorritorProto$BackupInfo.resetPreviewWidth((TorritorProto$BackupInfo) this.instance);
            return this;
        }

        @Override
        public int getBackupVersion() {
            return ((TorritorProto$BackupInfo) this.instance).getBackupVersion();
        }

        @Override
        public int getContents() {
            return ((TorritorProto$BackupInfo) this.instance).getContents();
        }

        @Override
        public Timestamp getCreatedAt() {
            return ((TorritorProto$BackupInfo) this.instance).getCreatedAt();
        }

        @Override
        public TorritorProto$GridState getGridState() {
            return ((TorritorProto$BackupInfo) this.instance).getGridState();
        }

        @Override
        public int getTorritorVersion() {
            return ((TorritorProto$BackupInfo) this.instance).getTorritorVersion();
        }

        @Override
        public boolean getPreviewDarkText() {
            return ((TorritorProto$BackupInfo) this.instance).getPreviewDarkText();
        }

        @Override
        public int getPreviewHeight() {
            return ((TorritorProto$BackupInfo) this.instance).getPreviewHeight();
        }

        @Override
        public int getPreviewWidth() {
            return ((TorritorProto$BackupInfo) this.instance).getPreviewWidth();
        }

        @Override
        public boolean hasCreatedAt() {
            return ((TorritorProto$BackupInfo) this.instance).hasCreatedAt();
        }

        @Override
        public boolean hasGridState() {
            return ((TorritorProto$BackupInfo) this.instance).hasGridState();
        }

        public Builder mergeCreatedAt(Timestamp timestamp) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyMergeCreatedAt((TorritorProto$BackupInfo) this.instance, timestamp);
            return this;
        }

        public Builder mergeGridState(TorritorProto$GridState value) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyMergeGridState((TorritorProto$BackupInfo) this.instance, value);
            return this;
        }

        public Builder setBackupVersion(int v) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyBackupVersion((TorritorProto$BackupInfo) this.instance, v);
            return this;
        }

        public Builder setContents(int v) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyContents((TorritorProto$BackupInfo) this.instance, v);
            return this;
        }

        public Builder setCreatedAt(Timestamp.Builder timestampBuilder) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyCreatedAt((TorritorProto$BackupInfo) this.instance, (Timestamp) timestampBuilder.build());
            return this;
        }

        public Builder setCreatedAt(Timestamp timestamp) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyCreatedAt((TorritorProto$BackupInfo) this.instance, timestamp);
            return this;
        }

        public Builder setGridState(TorritorProto$GridState.Builder gridStateBuilder) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyGridState((TorritorProto$BackupInfo) this.instance, (TorritorProto$GridState) gridStateBuilder.build());
            return this;
        }

        public Builder setGridState(TorritorProto$GridState value) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyGridState((TorritorProto$BackupInfo) this.instance, value);
            return this;
        }

        public Builder setTorritorVersion(int v) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyTorritorVersion((TorritorProto$BackupInfo) this.instance, v);
            return this;
        }

        public Builder setPreviewDarkText(boolean v) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyPreviewDarkText((TorritorProto$BackupInfo) this.instance, v);
            return this;
        }

        public Builder setPreviewHeight(int v) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyPreviewHeight((TorritorProto$BackupInfo) this.instance, v);
            return this;
        }

        public Builder setPreviewWidth(int v) {
            copyOnWrite();
            TorritorProto$BackupInfo.applyPreviewWidth((TorritorProto$BackupInfo) this.instance, v);
            return this;
        }

    }

    private TorritorProto$BackupInfo() {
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

    public static TorritorProto$BackupInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void mergeCreatedAt(Timestamp value) {
        value.getClass();
        Timestamp timestamp = this.createdAt_;
        if (timestamp == null || timestamp == Timestamp.getDefaultInstance()) {
            this.createdAt_ = value;
        } else {
            this.createdAt_ = (Timestamp) ((com.google.protobuf.Timestamp.Builder) Timestamp.newBuilder(this.createdAt_).mergeFrom(value)).buildPartial();
        }
        this.bitField0_ |= 1;
    }

    private void mergeGridState(TorritorProto$GridState value) {
        value.getClass();
        TorritorProto$GridState torritorProto$GridState = this.gridState_;
        if (torritorProto$GridState == null || torritorProto$GridState == TorritorProto$GridState.getDefaultInstance()) {
            this.gridState_ = value;
        } else {
            this.gridState_ = (TorritorProto$GridState) ((app.torritor.TorritorProto$GridState.Builder) TorritorProto$GridState.newBuilder(this.gridState_).mergeFrom(value)).buildPartial();
        }
        this.bitField0_ |= 2;
    }

    public static Builder newBuilder() {
        return (Builder) ((Builder) DEFAULT_INSTANCE.createBuilder());
    }

    public static Builder newBuilder(TorritorProto$BackupInfo prototype) {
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

    private void setGridState(TorritorProto$GridState value) {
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
    public TorritorProto$GridState getGridState() {
        TorritorProto$GridState torritorProto$GridState = this.gridState_;
        return torritorProto$GridState == null ? TorritorProto$GridState.getDefaultInstance() : torritorProto$GridState;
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

    public static TorritorProto$BackupInfo parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static TorritorProto$BackupInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TorritorProto$BackupInfo parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TorritorProto$BackupInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TorritorProto$BackupInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TorritorProto$BackupInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TorritorProto$BackupInfo parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TorritorProto$BackupInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TorritorProto$BackupInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TorritorProto$BackupInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TorritorProto$BackupInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TorritorProto$BackupInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (TorritorProto$BackupInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static void applyBackupVersion(TorritorProto$BackupInfo obj, int v) {
        obj.setBackupVersion(v);
    }

    public static void applyContents(TorritorProto$BackupInfo obj, int v) {
        obj.setContents(v);
    }

    public static void applyCreatedAt(TorritorProto$BackupInfo obj, Timestamp timestamp) {
        obj.setCreatedAt(timestamp);
    }

    public static void applyGridState(TorritorProto$BackupInfo obj, TorritorProto$GridState value) {
        obj.setGridState(value);
    }

    public static void applyTorritorVersion(TorritorProto$BackupInfo obj, int v) {
        obj.setTorritorVersion(v);
    }

    public static void applyMergeCreatedAt(TorritorProto$BackupInfo obj, Timestamp timestamp) {
        obj.mergeCreatedAt(timestamp);
    }

    public static void applyMergeGridState(TorritorProto$BackupInfo obj, TorritorProto$GridState value) {
        obj.mergeGridState(value);
    }

    public static void applyPreviewDarkText(TorritorProto$BackupInfo obj, boolean v) {
        obj.setPreviewDarkText(v);
    }

    public static void applyPreviewHeight(TorritorProto$BackupInfo obj, int v) {
        obj.setPreviewHeight(v);
    }

    public static void applyPreviewWidth(TorritorProto$BackupInfo obj, int v) {
        obj.setPreviewWidth(v);
    }

    public static void resetBackupVersion(TorritorProto$BackupInfo obj) {
        obj.clearBackupVersion();
    }

    public static void resetContents(TorritorProto$BackupInfo obj) {
        obj.clearContents();
    }

    public static void resetCreatedAt(TorritorProto$BackupInfo obj) {
        obj.clearCreatedAt();
    }

    public static void resetGridState(TorritorProto$BackupInfo obj) {
        obj.clearGridState();
    }

    public static void resetTorritorVersion(TorritorProto$BackupInfo obj) {
        obj.clearTorritorVersion();
    }

    public static void resetPreviewDarkText(TorritorProto$BackupInfo obj) {
        obj.clearPreviewDarkText();
    }

    public static void resetPreviewHeight(TorritorProto$BackupInfo obj) {
        obj.clearPreviewHeight();
    }

    public static void resetPreviewWidth(TorritorProto$BackupInfo obj) {
        obj.clearPreviewWidth();
    }

    public static TorritorProto$BackupInfo sharedDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new TorritorProto$BackupInfo();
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
                    synchronized (TorritorProto$BackupInfo.class) {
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
        TorritorProto$BackupInfo torritorProto$BackupInfo = new TorritorProto$BackupInfo();
        DEFAULT_INSTANCE = torritorProto$BackupInfo;
        GeneratedMessageLite.registerDefaultInstance(TorritorProto$BackupInfo.class, torritorProto$BackupInfo);
    }
}
