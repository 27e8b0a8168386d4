/*
 * Flattens the connection maps of a sequence of Nas into one iterator by always holding one
 * element ahead in next. advance takes the next connection of the current Nas and moves on to the
 * following Nas when it runs out, so Nas without connections are skipped. next becomes null once
 * every Nas is used up.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.util.Iterator;

/**
 * Iterates over the connections of all given Nas.
 */
class ConnectionsIterator<C extends NasConnection<?>, N extends Nas<C, ?, ?>> implements Iterator<C> {

	private final Iterator<N> nasIterator;
	private Iterator<C> nasConnections;
	
    private C next;

    ConnectionsIterator(Iterator<N> nasIterator) {
        this.nasIterator = nasIterator;
        this.nasConnections = nasIterator.hasNext() ? nasIterator.next().connections.values().iterator() : null;
        advance();
    }

    private void advance() {
    	// Loops until a connection is found or the Nas iterator is exhausted (nasConnections
    	// null).
    	while(nasConnections != null) {
    		if(nasConnections.hasNext()) {
    			next = nasConnections.next();
    			return;
    		} else {
    	        next = null;
    	        nasConnections = nasIterator.hasNext() ? nasIterator.next().connections.values().iterator() : null;
    		}
    	}
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * Past the end this returns null instead of throwing NoSuchElementException.
     */
    public C next() {
    	final C current = next;
        advance();

        return current;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
