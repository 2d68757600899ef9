package app.torritor;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface TorritorProto$GridStateOrBuilder extends MessageLiteOrBuilder {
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
