package ru.seltevo.bgbilling.server.util;

/**
 * Trace of the processing of one packet (RadiusPacket.getTrace()), printed with the packet.
 */
public interface Trace {

    /** Adds a line to the trace. */
    void add(String message);
}
