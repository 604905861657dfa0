package com.torsanex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Property storage behind vault items.
 */
class DatabaseCore {
	enum DeepAction {
		Get
	}

	/**
	 * Named properties, looked up by a property expression: names joined by dots, each optionally
	 * followed by array indexes, e.g. "stats.scores[2]".
	 */
	static class ObjectDatabaseCore {
		/**
		 * Insertion-ordered, so keys() lists properties in the order they were added.
		 */
		private final Map<String, BigDBValue> values = new LinkedHashMap<String, BigDBValue>();

		Map<String, BigDBValue> getValues() {
			return values;
		}

		ArrayList<String> keys(boolean includeNulls) {
			ArrayList<String> keys = new ArrayList<String>();
			// Every stored value must be a non-null BigDBValue; one holding null is listed only
			// with includeNulls.
			for (Map.Entry<String, BigDBValue> entry : values.entrySet())
				if (includeNulls || entry.getValue().getAsObject() != null)
					keys.add(entry.getKey());
			return keys;
		}

		/**
		 * DeepAction has only Get, so this is a lookup that gives null for a missing property.
		 */
		Object performDeepAction(String expression, DeepAction action, Object value) throws TorsaNexError {
			BigDBValue found = deepGet(expression, false);
			return found == null ? null : found.getAsObject();
		}

		/**
		 * @param required whether a missing property throws instead of giving null
		 */
		BigDBValue deepGet(String expression, boolean required) throws TorsaNexError {
			BigDBValue current = null;
			ObjectDatabaseCore object = this;
			// "stats.scores[2]" splits into "stats" and "scores[2]", which splits on '[' into
			// "scores" and "2]"; "grid[1][3]" gives two indexes.
			for (String part : expression.split("\\.")) {
				String[] indexes = part.split("\\[");
				current = object == null ? null : object.values.get(indexes[0]);
				for (int i = 1; i < indexes.length && current != null; i++) {
					List<BigDBValue> array = current.getAsObject() instanceof DatabaseArray ? ((DatabaseArray) current.getAsObject()).values : null;
					// A non-numeric index throws NumberFormatException, not TorsaNexError.
					int index = Integer.parseInt(indexes[i].replace("]", ""));
					current = array != null && index >= 0 && index < array.size() ? array.get(index) : null;
				}
				if (current == null)
					break;
				// A value that is not an object ends the walk: any later name finds nothing.
				object = current.getAsObject() instanceof DatabaseObject ? ((DatabaseObject) current.getAsObject()).core : null;
			}
			if (current == null && required)
				throw new TorsaNexError(ErrorCode.InvalidArgument, "No property found at: " + expression);
			return current;
		}

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
