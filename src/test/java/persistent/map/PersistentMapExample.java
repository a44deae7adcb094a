/*
 * Prints a walk through PersistentMap with three entry types, each keyed by its own MapKey, so
 * entries of one type replace each other and never clash with the other types. Results are
 * printed, not asserted.
 */
package persistent.map;

import org.junit.Test;

/**
 * The library's caller: three kinds of entry, each with its own key, put together and taken apart.
 * Started with: mvn -B -ntp test -Dtest=PersistentMapExample
 */
public class PersistentMapExample {
    static final class Color extends AbstractMapNode {
        /**
         * An anonymous MapKey keeps Object's equals, so only this very KEY object matches.
         */
        static final MapKey KEY = new MapKey() {
        };
        final String name;

        Color(String name) {
            super(KEY);
            this.name = name;
        }

        @Override
        public String toString() {
            return "Color(" + name + ")";
        }
    }

    static final class Size extends AbstractMapNode {
        static final MapKey KEY = new MapKey() {
        };
        final int millimetres;

        Size(int millimetres) {
            super(KEY);
            this.millimetres = millimetres;
        }

        @Override
        public String toString() {
            return "Size(" + millimetres + " mm)";
        }
    }

    static final class Label extends AbstractMapNode {
        static final MapKey KEY = new MapKey() {
        };
        final String text;

        Label(String text) {
            super(KEY);
            this.text = text;
        }

        @Override
        public String toString() {
            return "Label(" + text + ")";
        }
    }

    @Test
    public void run() {
        Color red = new Color("red");
        Size size = new Size(40);
        Label label = new Label("valve");
        // Built from single entries, with red innermost and label added last.
        PersistentMap map = red.plus(size).plus(label);
        System.out.println("map:                     " + map);
        System.out.println("get(Color.KEY):          " + map.get(Color.KEY));
        // red alone is a one-entry map, so another key finds nothing and this prints null.
        System.out.println("get(Size.KEY) of red:    " + red.get(Size.KEY));
        // Blue replaces red under Color.KEY and, like B=20 in the tests, comes last.
        System.out.println("plus(Color(blue)):       " + map.plus(new Color("blue")));
        System.out.println("remove(Size.KEY):        " + map.remove(Size.KEY));
        PersistentMap pair = red.plus(size);
        // Removing an absent key gives back the same object, so this prints true.
        System.out.println("remove of an absent key: " + pair.remove(Label.KEY) + ", the same map: " + (pair.remove(Label.KEY) == pair));
        // Starts at 0 and adds one per entry, giving 3.
        System.out.println("fold (count the entries): " + map.fold(0, (count, entry) -> (Integer) count + 1));
        PersistentMap reordered = label.plus(red).plus(size);
        // The same entries added in another order are equal and have equal hashCodes, as the tests
        // assert.
        System.out.println(reordered + " equals " + map + ": " + reordered.equals(map)
                + ", hashCodes " + reordered.hashCode() + " and " + map.hashCode());
    }
}
