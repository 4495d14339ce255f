/**
 * A spot of the board where one piece can stand, with the links to its neighbours. Its position
 * is local to the board; the screen position adds the current level's board origin.
 */
public final class Waypoint {
    public int localX;
    public int localY;
    // The number of the waypoint in its level file (used by the saved state).
    public int index;
    // The piece standing here, or null.
    public Unit unit;
    // The linked neighbours, clockwise from straight up once GameHost has sorted them.
    public Waypoint[] links = new Waypoint[0];

    public Waypoint(int localX, int localY) {
        this.localX = localX;
        this.localY = localY;
    }

    // Screen position of the centre. The flag is not used: every caller passes false.
    public int getX(boolean unused) {
        return LevelData.get(LevelData.startX) + localX;
    }

    public int getY(boolean unused) {
        return LevelData.get(LevelData.startY) + localY;
    }

    public void removeUnit(Unit u) {
        if (unit == u) {
            unit = null;
        }
    }

    // Adds a link both ways (a link given twice is kept once).
    public void link(Waypoint other) {
        if (other == this || indexOf(other) >= 0) {
            return;
        }
        links = grow(links, other);
        other.links = grow(other.links, this);
    }

    public int indexOf(Waypoint other) {
        for (int i = 0; i < links.length; i++) {
            if (links[i] == other) {
                return i;
            }
        }
        return -1;
    }

    private static Waypoint[] grow(Waypoint[] list, Waypoint w) {
        Waypoint[] bigger = new Waypoint[list.length + 1];
        System.arraycopy(list, 0, bigger, 0, list.length);
        bigger[list.length] = w;
        return bigger;
    }
}
