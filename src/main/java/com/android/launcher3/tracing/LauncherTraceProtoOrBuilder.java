/*
 * Read-only accessors for a trace message holding one optional touch interaction service
 * sub-message; hasTouchInteractionService tells whether it was set.
 */
package com.android.launcher3.tracing;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface LauncherTraceProtoOrBuilder extends MessageLiteOrBuilder {
   @Override
   MessageLite getDefaultInstanceForType();

   TouchInteractionServiceProto getTouchInteractionService();

   boolean hasTouchInteractionService();

   @Override
   boolean isInitialized();
}
