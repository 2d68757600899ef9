package app.torritor;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Timestamp;

public interface TorritorProto$BackupInfoOrBuilder extends MessageLiteOrBuilder {
    int getBackupVersion();

    int getContents();

    /**
     * Never null: an unset timestamp or grid state reads as its default instance, so use the has
     * methods to detect absence.
     */
    Timestamp getCreatedAt();

    @Override
    MessageLite getDefaultInstanceForType();

    TorritorProto$GridState getGridState();

    int getTorritorVersion();

    boolean getPreviewDarkText();

    int getPreviewHeight();

    int getPreviewWidth();

    boolean hasCreatedAt();

    boolean hasGridState();

    @Override
    boolean isInitialized();
}
