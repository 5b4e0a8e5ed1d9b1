/*
 * Checks Weak's behaviour by running battles against sample robots and reading the recorded
 * snapshots. Battles are cached, so tests that ask for the same rounds and enemies share one run.
 * The bullets helper indexes a side's bullets by the position in the turn list where each first
 * appears, and tests look up that position in turns and bp.
 */
package ary.micro;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import robocode.control.RobotSetup;
import robocode.control.snapshot.*;
import robocode.util.Utils;

public class WeakTest {
    /**
     * The key is rounds joined to the enemies string, as in "3sample.SpinBot". Setups are not part
     * of it, so a later call with the same rounds and enemies returns the first battle whatever
     * setups it passes.
     */
    static final Map<String, Battle> battles = new HashMap<>();

    static Battle battle(int rounds, String enemies, RobotSetup... at) {
        return battles.computeIfAbsent(rounds + enemies, k -> new Battle(rounds, enemies, at));
    }

    static double distance(ITurnSnapshot s) {
        IRobotSnapshot w = s.getRobots()[0], e = s.getRobots()[1];
        return Math.hypot(e.getX() - w.getX(), e.getY() - w.getY());
    }

    // The owner's bullets by the turn each is first seen (in the state, unless null)
    static Map<Integer, IBulletSnapshot> bullets(Battle b, int owner, BulletState state) {
        // Keys are indexes into b.turns, not turn numbers within a round. The TreeMap keeps them
        // in ascending order.
        Map<Integer, IBulletSnapshot> found = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        // Starting at 1 keeps key - 1 a valid index for callers that read the turn before a bullet
        // appears.
        for (int i = 1; i < b.turns.size(); i++)
            for (IBulletSnapshot u : b.turns.get(i).getBullets())
                if (u.getOwnerIndex() == owner && (state == null || u.getState() == state)
                        && seen.add(b.turns.get(i).getRound() + "/" + u.getBulletId()))
                    found.put(i, u);
        return found;
    }

    @Test
    public void loadsAndFights() {
        Battle b = battle(3, "sample.SpinBot");
        assertEquals("ary.micro.Weak*", b.results[0].getTeamLeaderName());
        assertTrue(b.results[0].getFirsts() >= 2 && b.results[0].getBulletDamage() > 100);
    }

    @Test
    public void radarStaysOnTheEnemy() {
        int swept = 0, turns = 0;
        double last = 0;
        for (ITurnSnapshot s : battle(3, "sample.SpinBot").turns) {
            IRobotSnapshot w = s.getRobots()[0], e = s.getRobots()[1];
            // atan2(dx, dy) gives the bearing in Robocode's convention, clockwise from north. off
            // is how far the radar points from the enemy, in (-π, π].
            double off = Utils.normalRelativeAngle(w.getRadarHeading() - Math.atan2(e.getX() - w.getX(), e.getY() - w.getY()));
            // the radar swept across the enemy this turn
            if (s.getTurn() > 10 && w.getEnergy() > 0 && e.getEnergy() > 0) {
                turns++;
                // A sign change between last and off (a product ≤ 0) means the radar crossed the
                // enemy between turns. Otherwise it must be within .05 rad.
                if (off * last <= 0 || Math.abs(off) < .05)
                    swept++;
            }
            last = off;
        }
        assertTrue(swept + "/" + turns, swept > .95 * turns);
    }

    @Test
    public void stopsAndGoesOnShotsAwayFromWalls() {
        Battle duck = battle(2, "sample.SittingDuck");
        // Weak's hits are not taken for drops in the duck's energy
        Set<Integer> hits = bullets(duck, 0, BulletState.HIT_VICTIM).keySet();
        assertTrue(hits.size() > 5);
        for (int i : hits)
            assertEquals(0, duck.bp.get(i), 0);
        // Against the duck, which never fires, Weak must stand still after turn 30 while it is
        // beyond 100 units and the duck is alive.
        for (ITurnSnapshot s : duck.turns)
            if (s.getTurn() > 30 && distance(s) > 100 && s.getRobots()[1].getEnergy() > 0)
                assertEquals(0, s.getRobots()[0].getVelocity(), 0);
        for (String enemy : new String[] {"sample.SpinBot", "sample.Walls"}) {
            Battle b = battle(3, enemy);
            int shots = 0, moved = 0;
            for (int i : bullets(b, 1, null).keySet()) {
                if (b.turns.get(i).getRobots()[1].getEnergy() == 0)
                    continue; // its last shot, as it dies
                shots++;
                // Looks at up to three turns after each enemy shot, stopping at the end of the
                // list.
                for (int k = i + 1; k < i + 4 && k < b.turns.size(); k++)
                    if (b.turns.get(k).getRobots()[0].getVelocity() != 0) {
                        moved++;
                        break;
                    }
            }
            assertTrue(enemy + " " + moved + "/" + shots, shots > 10 && moved > .9 * shots);
            for (ITurnSnapshot s : b.turns)
                assertNotEquals(RobotState.HIT_WALL, s.getRobots()[0].getState());
        }
    }

    @Test
    public void firesHardestOnlyAtCloseRange() {
        Battle b = battle(3, "sample.RamFire");
        int close = 0;
        for (Map.Entry<Integer, IBulletSnapshot> u : bullets(b, 0, null).entrySet())
            if (u.getValue().getPower() > 2) {
                assertEquals(3, u.getValue().getPower(), 0);
                assertTrue(distance(b.turns.get(u.getKey() - 1)) < 110);
                close++;
            }
        assertTrue(close > 2);
    }

    @Test
    public void patternGunHitsPatternMovers() {
        for (String enemy : new String[] {"sample.SpinBot", "sample.Walls"}) {
            Battle b = battle(3, enemy);
            int fired = bullets(b, 0, null).size(), hit = bullets(b, 0, BulletState.HIT_VICTIM).size();
            assertTrue(enemy + " " + hit + "/" + fired, fired > 30 && hit > .2 * fired);
        }
    }

    @Test
    public void flattensAfterAnEarlyDeath() {
        // Weak's radar locks on the duck, which never fires, while the Fires kill Weak
        Battle b = battle(2, "sample.SittingDuck,sample.Fire,sample.Fire,sample.Fire", new RobotSetup(400., 300., 0.),
                new RobotSetup(500., 500., 0.), new RobotSetup(100., 100., 0.), new RobotSetup(700., 100., 0.), new RobotSetup(100., 500., 0.));
        int[] moving = new int[2], turns = new int[2];
        // Overwritten on each turn of round 0, so it ends up holding Weak's state in that round's
        // last snapshot.
        RobotState first = null;
        for (ITurnSnapshot s : b.turns) {
            IRobotSnapshot w = s.getRobots()[0];
            if (s.getRound() == 0)
                first = w.getState();
            // A turn counts only after turn 20 and while every robot still has energy.
            boolean all = s.getTurn() > 20;
            for (IRobotSnapshot r : s.getRobots())
                all &= r.getEnergy() > 0;
            if (all) {
                turns[s.getRound()]++;
                // pushing into a robot counts
                if (w.getVelocity() != 0 || w.getState() == RobotState.HIT_ROBOT)
                    moving[s.getRound()]++;
            }
        }
        assertEquals(RobotState.DEAD, first);
        // In round 0 Weak moved on fewer than 20% of counted turns. In round 1 it moved on more
        // than 85%.
        assertTrue(moving[0] + "/" + turns[0], moving[0] < .2 * turns[0]);
        assertTrue(moving[1] + "/" + turns[1], moving[1] > .85 * turns[1]);
    }

    @Test
    public void hitsOnWeakAreNotReadAsNegativeDrops() {
        Battle b = battle(3, "sample.Walls");
        // Keys are the turns where an enemy bullet first shows as hitting Weak.
        for (int i : bullets(b, 1, BulletState.HIT_VICTIM).keySet())
            assertTrue("drop " + b.bp.get(i), b.bp.get(i) >= 0);
    }
}
