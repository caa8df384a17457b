/*
 * Turns the deque into a last-in, first-out queue: offer and add insert at the head, so a thread
 * pool that takes from the head runs the newest work first.
 */
package com.cysario.baconreader.connectivity;

import java.util.concurrent.LinkedBlockingDeque;

public class BlockingStack<E> extends LinkedBlockingDeque<E> {
	private static final long serialVersionUID = 2258715883187114137L;

	@Override
	public boolean offer(E o) {
		return offerFirst(o);
	}

	@Override
	public boolean add(E o) {
		try {
			addFirst(o);
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
	}
}
