/*
 * Process-wide publish/subscribe hub whose channels are keyed by a name plus an optional target
 * object that is held weakly. Listeners subscribe to one (name, target) pair. Posting wraps the
 * arguments in a Notification and delivers it to that pair's channel; when both name and target
 * are set, it also goes to the name-only and target-only channels. Every lookup creates a missing
 * channel, including posts and unsubscribes. A periodic sweep drops channels whose target has been
 * collected.
 */
package com.fennevel.ssgen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EventBus {

	private static EventBus instance = new EventBus();
	
	/**
	 * Channel key: the target is held through a WeakReference, so a subscription does not keep its
	 * target alive.
	 */
	private static class ChannelKey {
		String name;
		WeakReference ref;
		int hash;
		boolean hashComputed = false;
		
		public ChannelKey(String name, Object ref) {
			super();
			this.name = name;
			if (ref != null)
				this.ref = new WeakReference(ref);
		}
		
		@Override
		public int hashCode() {
			// The hash is cached on first use, so it stays stable after the weak target is
			// cleared; this lets the sweep still find and remove that key in the map.
			if (hashComputed)
				return hash;
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			Object target = (ref == null) ? null : ref.get();
			result = prime * result
					+ ((target == null) ? 0 : target.hashCode());
			hash = result;
			hashComputed = true;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChannelKey other = (ChannelKey) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			// Targets match by identity, not equals, so two equal but distinct objects get
			// separate channels.
			if ((ref == null && other.ref != null)
				|| (ref != null && other.ref == null)
				|| (ref != null && ref.get() != other.ref.get()))
				return false;
			return true;
		}
		
	}

	private HashMap<ChannelKey, Channel> listeners = new HashMap<ChannelKey, Channel>();

	/**
	 * Fan-out listener that forwards each notification to every listener registered on this
	 * channel.
	 */
	private static class Channel implements Listener {
		
		Set<Listener> listeners = new HashSet<Listener>();

		@Override
		public void onEvent(Notification notification) {
			Set<Listener> l = null;
			synchronized(listeners) {
				// Listeners are copied under the lock, so callbacks run outside it and may
				// subscribe or unsubscribe during delivery without a
				// ConcurrentModificationException.
				l = new HashSet<Listener>(listeners);
			}
			if (l != null) {
				for (Listener listener : l) {
					listener.onEvent(notification);
				}
			}
		}

		public void addListener(Listener listener) {
			synchronized(listeners) {
				listeners.add(listener);			
			}
		}

		public void removeListener(Listener listener) {
			synchronized(listeners) {
				listeners.remove(listener);
			}
		}

	}
	
	public static EventBus getInstance() {
		return instance;
	}
		
	public void post(String channel, Object target) {
		dispatch(channel, target, new Notification(channel, target, null));		
	}
		
	public void post(String channel, Object target, Object data) {
		dispatch(channel, target, new Notification(channel, target, data));		
	}
		
	private void dispatch(String channel, Object target, Notification notification) {
		// For example, post("x", obj) reaches channels (x, obj), (x, null) and (null, obj), while
		// post("x", null) reaches only (x, null).
		channel(channel, target).onEvent(notification);
		if (channel != null && target != null) {
			channel(channel, null).onEvent(notification);
			channel(null, target).onEvent(notification);
		}
	}
		
	public void subscribe(String channel, Object target, Object data, Listener listener) {
		subscribe(listener, channel, target);
	}
	
	public void subscribe(Listener listener, String channel, Object target) {
		channel(channel, target).addListener(listener);
	}
	
	public void unsubscribe(Listener listener, String channel, Object target) {
		channel(channel, target).removeListener(listener);
	}
	
	/**
	 * Starts at 1 and grows by one for each channel created, which sets when the sweep runs.
	 */
	int channelCount = 1;
	
	/**
	 * Creates a channel on first lookup; the lookup and creation happen under the lock, so
	 * concurrent first lookups share one channel.
	 */
	private synchronized Channel channel(String channel, Object target) {
		ChannelKey key = new ChannelKey(channel, target);
		Channel ch = listeners.get(key);
		if (ch == null) {
			ch = new Channel();
			synchronized(this) {
				listeners.put(key, ch);
				// The counter becomes 2 on the first creation, so the sweep runs on the 9th, 19th,
				// 29th new channel, and so on.
				channelCount++;
				// every tenth new channel, drop channels whose target was collected
				if ((channelCount % 10) == 0) {
					// Keys are copied so that entries can be removed from the map while the loop
					// runs.
					ArrayList <ChannelKey> keys = new ArrayList<ChannelKey>(listeners.keySet());
					for (ChannelKey k : keys) {
						boolean toRemove = false;
						// Keys with no target are never swept.
						if (k.ref != null) {
							Object obj = k.ref.get();
							if (obj == null)
								toRemove = true;
						}
						if (toRemove) {
							listeners.remove(k);
						}
					}
				}
			}
		}
		return ch;
	}
	
}
