/*
 * Read-only accessors for two optional boolean flags, implemented by both
 * OverviewComponentObserverProto and its Builder.
 */
package com.android.launcher3.tracing;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface OverviewComponentObserverProtoOrBuilder extends MessageLiteOrBuilder {
   @Override
   MessageLite getDefaultInstanceForType();

   boolean getOverviewActivityResumed();

   boolean getOverviewActivityStarted();

   /**
    * Each has method tests that field's own bit in bitField0_, so an unset flag and one set to
    * false can be told apart.
    */
   boolean hasOverviewActivityResumed();

   boolean hasOverviewActivityStarted();

   @Override
   boolean isInitialized();
}
