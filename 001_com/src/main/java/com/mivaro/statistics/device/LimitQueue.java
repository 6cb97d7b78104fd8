/*
 * Keeps a bounded, thread-safe FIFO of recent entries and evicts the oldest when full. Lookups and
 * removals match by equals, and getItems returns a copy so callers can iterate without holding the
 * lock.
 */
package com.mivaro.statistics.device;

import com.mivaro.statistics.tools.StatLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * LimitQueue类
 *
 * @param <E>
 */
public final class LimitQueue<E>
{
    private LinkedList<E> queue = new LinkedList<E>();
    private int capacity;
    
    public LimitQueue()
    {
        // Fixed capacity; with no way to change it, at most 50 entries are held.
        capacity = 50;
    }

    /**
     * 向队列中添加数据
     * @param entry 添加入队列中的数据项
     */
    public synchronized void add(E entry)
    {
        // With 50 entries present, adding a 51st first drops the head, so the size stays at 50.
        if ( queue.size() >= capacity )
        {
            queue.poll();
        }
        queue.offer( entry );
    }
    
    /**
     * 获得指定位置的元素 
     */
    private synchronized E getItem(int position)
    {
        try
        {
            StatLogger.logDebug( "LimitQueue's getPosition:" + position + " queue.size:" + queue.size() );
            if ( position < 0 )
            {
                return null;
            }
            return queue.get( position );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 队列中的全部数据项
     */
    public synchronized List<E> getItems()
    {
        return new ArrayList<E>( queue );
    }

    /**
     * 获取一个符合参数值的对象
     */
    public synchronized E getEquivalent( E args)
    {
        // indexOf returns -1 when no entry is equal, and getItem turns that into null. Otherwise
        // the stored instance is returned, not args.
        int position = queue.indexOf( args );
        return getItem( position );
    }
    
    /**
     * 移除指定的对象
     */
    public synchronized boolean remove(E obj){
        try
        {   
           return queue.remove(obj);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }
    
   
    /**
     * 获得队列的长度
     */
    public int size()
    {
        return queue.size();
    }

}
