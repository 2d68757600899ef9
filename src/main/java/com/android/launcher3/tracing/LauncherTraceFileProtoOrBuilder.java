/*
 * Read-only accessors for a trace file message: an indexed list of trace entries plus an optional
 * magic number.
 */
package com.android.launcher3.tracing;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface LauncherTraceFileProtoOrBuilder extends MessageLiteOrBuilder {
   @Override
   MessageLite getDefaultInstanceForType();

   LauncherTraceEntryProto getEntry(int index);

   int getEntryCount();

   List<LauncherTraceEntryProto> getEntryList();

   long getMagicNumber();

   /**
    * Reports whether the magic number was set, which getMagicNumber alone does not show.
    */
   boolean hasMagicNumber();

   @Override
   boolean isInitialized();
}
