/**
 * Fixed-capacity array list of HomingMissile that keeps the first count slots filled in order and
 * nulls slots freed by remove and clear.
 */
public class EntityList {
    protected HomingMissile[] items;
    protected int count;

    public EntityList(int capacity) {
        items = new HomingMissile[capacity];
    }

    public int getCount() {
        return count;
    }

    /**
     * get and set accept any index within the array, not only below count, and set leaves count
     * unchanged.
     */
    public HomingMissile get(int index) {
        return items[index];
    }

    public void set(HomingMissile entity, int index) {
        items[index] = entity;
    }

    /**
     * Shifts slots index..count-1 right by one; this needs 0 <= index <= count and count below
     * capacity, otherwise arraycopy or the store throws.
     */
    public void insert(HomingMissile entity, int index) {
        System.arraycopy(items, index, items, index+1, count-index);
        items[index] = entity;
        count++;
    }

    /**
     * There is no growth: adding at full capacity throws ArrayIndexOutOfBoundsException.
     */
    public void add(HomingMissile entity) {
        items[count++] = entity;
    }

    /**
     * Searches from the end by reference, so with duplicates the last one is removed; the tail
     * shifts left and the freed slot is nulled.
     */
    public boolean remove(HomingMissile entity) {
        for (int i = count-1; i >= 0; i--) {
            if (entity == items[i]) {
                System.arraycopy(items, i+1, items, i, count-i-1);
                count--;
                items[count] = null;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        for (int i = count; i-- != 0;) {
            items[i] = null;
        }
        count = 0;
    }
}
