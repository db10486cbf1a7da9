/**
 * Holds one figure on the playfield: a position kept at ten times screen units, the current action
 * and its phase, and a life copied from its Race when it is built. startAction restarts the phase
 * and, for every race except the canvas's dragon, puts the height back at the race's altitude. The
 * screen getters and setters convert between stored units and screen units.
 */
public final class Figure
{
    protected static final int MULTIPLIER = 10;
    protected int x;
    protected int y;
    protected int z;

    protected int action;
    protected int phase;
    protected int life;
    protected int floatshift;

    protected boolean left = false;

    protected Race race;

    protected int dy = 1;
    protected int dx = 1;
    protected int dz = 1;

    protected Figure(Race race)
    {
        this.race = race;
        this.life = this.race.lf_life;
    }

    protected void moveBy(final int dx, final int dy)
    {
        x += dx;
        y += dy;
    }

    protected void startAction(final int action)
    {
        this.action = action;
        this.phase = 0;
        if (race != GameCanvas.getInstance().r_dragon)
            z = race.altitude;
    }

    protected int distFrom(final int x, final int y)
    {
        // y counts half, so from (100,60) to (40,20) the result is 60 + 40/2 = 80.
        return Math.abs(this.x - x) + Math.abs(this.y - y) / 2;
    }

    protected boolean isBefore(Figure f)
    {
        if (this.y == f.y)
            return this.x > f.x;
        else
            return this.y > f.y;
    }

    protected int getScreenX()
    {
        return x / MULTIPLIER;
    }

    protected int getScreenY()
    {
        return y / MULTIPLIER;
    }

    protected int getScreenZ()
    {
        return z / MULTIPLIER;
    }

    protected void setScreenX(int x)
    {
        this.x = x * MULTIPLIER;
    }

    protected void setScreenY(int y)
    {
        this.y = y * MULTIPLIER;
    }
}
