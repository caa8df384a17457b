/*
 * Lets a list remember which rows are flipped by the id of the thing each shows, while the row
 * views themselves are recycled. Holders report their id; FlipStateCallback maps flipped ids to
 * the holder showing them right now, or to null when that holder was reused for another thing.
 */
package com.cysario.baconreader.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Flippable {

	public String getThingId();
	
	public static class FlipStateCallback {
		
		/**
		 * Keys are thing ids; a null value means the thing is still flipped but no holder is
		 * showing it.
		 */
		private Map<String, Flippable> flipped = new HashMap<String, Flippable>();
		private boolean multiple;
		
		public FlipStateCallback(boolean multiple) {
			this.multiple = multiple;
		}
		
		/**
		 * When a holder that was showing one flipped thing is reused for another id, the old entry
		 * is kept but unlinked. If the new id is flipped, the holder is linked to it.
		 */
		void onHolderCreated(Flippable holder) {
			String id = holder.getThingId();
			
			for (Map.Entry<String, Flippable> entry : flipped.entrySet()) {
				if (holder.equals(entry.getValue())) {
					if (!id.equals(entry.getKey())) {
						entry.setValue(null);
						break;
					}
				}
			}
			
			if (flipped.containsKey(id)) {
				flipped.put(id, holder);				
			}
		}
		
		void addFlippedHolder(Flippable flippable) {
			// Single mode forgets every earlier flip, so only one thing stays flipped at a time.
			if (!multiple) flipped.clear();
			flipped.put(flippable.getThingId(), flippable);
		}
		void removeFlippedHolder(Flippable flippable) {
			flipped.remove(flippable.getThingId());
		}
		boolean isFlipped(String thingId) {
			// Counts ids whose holder was recycled, so this can be true while hasFlipped is false.
			return flipped.containsKey(thingId);
		}
		/**
		 * Holds only holders now on screen; entries with a null value are skipped.
		 */
		List<Flippable> getFlippedHolders() {
			List<Flippable> list = new ArrayList<Flippable>(); 
			for (Flippable f : flipped.values()) {
				if (f != null) list.add(f);
			}
			return list;
		}
		boolean hasFlipped() {
			return getFlippedHolders().size() > 0 ? true : false;
		}
	}
}
