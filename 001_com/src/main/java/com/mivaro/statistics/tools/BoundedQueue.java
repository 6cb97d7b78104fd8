/*
 * A Queue backed by a LinkedList. When it is filled through offer or add, it keeps at most
 * capacity elements: once it is full, each new element first pushes out the oldest element at the
 * head. Every other Queue operation passes straight through to the inner list, so reads and
 * removals see the same FIFO order.
 */
package com.mivaro.statistics.tools;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * offer() and add() enforce the capacity. addAll and the queue returned by getQueue can grow it
 * past the limit.
 */
public final class BoundedQueue<E> implements Queue<E> {
	/**
	 * Backing store in FIFO order. The head is the oldest element, and it is the one that offer
	 * evicts when the queue is full.
	 */
	Queue<E> queue = new LinkedList<E>();
	
	private int capacity;
	
	public BoundedQueue(int capacity) {
		this.capacity = capacity;
	}
	
	/**
	 * 获得源queue, 如果使用此方法添加元素至队列，将不会校验元素数量是否超过容量
	 * 
	 * @return Queue
	 */
	public Queue<E> getQueue() {
		return queue;
	}
	
	@Override
	public boolean offer(E elementToAdd) {
		// Evicts exactly one element per call. A queue already grown past capacity through addAll
		// stays over the limit. Example: capacity 3 holding [a, b, c]; offer(d) polls a and leaves
		// [b, c, d].
		if (queue.size() >= capacity) {
			queue.poll();
		}
		return queue.offer(elementToAdd);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> collection) {
		return queue.addAll(collection);
	}
	
	@Override
	public void clear() {
		queue.clear();
	}

	@Override
	public boolean contains(Object object) {
		return queue.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		if (queue.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Iterator<E> iterator() {
		return queue.iterator();
	}

	@Override
	public boolean remove(Object object) {
		return queue.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return queue.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return queue.retainAll(collection);
	}

	@Override
	public int size() {
		return queue.size();
	}

	@Override
	public Object[] toArray() {
		return queue.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return queue.toArray(array);
	}

	@Override
	public boolean add(E object) {
		// Routes through offer, so add evicts the oldest element instead of throwing when the
		// queue is full.
		return offer(object);
	}

	@Override
	public E element() {
		return queue.element();
	}

	@Override
	public E peek() {
		return queue.peek();
	}

	@Override
	public E poll() {
		return queue.poll();
	}

	@Override
	public E remove() {
		return queue.remove();
	}

}
