package com.android.launcher3.tracing;

import com.google.protobuf.MessageLite;

/**
 * A message of launcher_trace.proto that the trace-file and trace protos hold; its fields are not
 * read here.
 */
public interface LauncherTraceEntryProto extends MessageLite {
}
