/*
 * A Robocode duel robot that, on every scan, keeps the radar locked, picks an orbit direction with
 * wall smoothing, moves when the enemy's energy drop looks like a shot (always once flat is set or
 * when ramming), and aims by matching recent enemy lateral speeds against older history. Static
 * fields keep energy, direction and that history across scans and rounds, and the hit handlers
 * adjust enemyEnergy so that only firing shows up as a drop.
 */
package ary.micro;

import java.awt.geom.Rectangle2D;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Weak extends AdvancedRobot {

    static final int AIM_FACTORS = 81;
    static final int MIDDLE_FACTOR = (AIM_FACTORS - 1) / 2;
    static final double FACTOR_ANGLE = 0.030412278945;
    static boolean flat = false;
    static double enemyEnergy = 100;
    static double bp = 0, enemyDistance, absBearing, bulletVelocity;
    static int dir = 1;
    static String his = "2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222";
    static double prevev;

    public void run() {
        setAdjustRadarForGunTurn(true);
        setAdjustGunForRobotTurn(true);
        turnRadarRightRadians(Double.POSITIVE_INFINITY);
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        // Turning twice the remaining offset overshoots the enemy, so the radar keeps sweeping
        // back across it and stays locked.
        setTurnRadarRightRadians(Utils.normalRelativeAngle((absBearing = e.getBearingRadians() + getHeadingRadians())
                - getRadarHeadingRadians()) * 2);
        double moveangle, movementoffset = 2.67 + (enemyDistance = e.getDistance()) * 0.0013333333333333335;
        boolean isram = false;
        if(enemyDistance < 100 || getTime() < 20)
            isram = true;
        // Shrinks the orbit offset by 0.02 rad at a time until a point 180 px out lies inside the
        // inset field; the start of 2.67 + distance/750 rad is past perpendicular, so the robot
        // drifts away from the enemy.
        while(!(new Rectangle2D.Double(20,20,760,560)).contains(getX() + 180 * Math.sin(moveangle = absBearing + dir * (movementoffset -= .02)),
                getY() + 180 * Math.cos(moveangle)));
        // Reverses when walls squeeze the offset below 45 degrees, or at random once flat is set;
        // for example, bullet speed 14 at 400 px gives odds of about 0.071.
        if((Math.random() < .5952 * Math.sqrt(bulletVelocity / enemyDistance) - .04 && flat) || movementoffset < Math.PI / 4) {
            dir = -dir;
        }

        // The tangent turns toward the chosen line or its reverse, and the cosine factor below
        // backs the robot up when that line points behind it.
        setTurnRightRadians(Math.tan(moveangle -= getHeadingRadians()));
        // A drop in (0, 3] is read as a shot; a drop of 2 moves about 55 px times the cosine.
        if((bp = enemyEnergy - (enemyEnergy = e.getEnergy())) > 0 && bp <= 3 || flat || isram)
            setAhead((40 + (bp - .5001) * 10) * Math.cos(moveangle));

        int factor, bestFactor = MIDDLE_FACTOR, len = 30;
        // Averages the current and previous velocities to smooth each sample.
        double ev = (e.getVelocity() + prevev) / 2;
        prevev = ev;
        factor = (int)(ev * Math.sin(e.getHeadingRadians() - absBearing));
        his = (char) factor + his;
        // Bullet speed 20 − 3 × power, using the same power rule as the non-ram shot below.
        double maxWeight, bulletDistance, dist, bulletSpeed = (20 - 3 * Math.min(Math.min(2 + (enemyDistance < 100 ? 1 : 0), getEnergy() / 4), e.getEnergy() / 4));
        search:
        while (len-- > 1) {
                int p = -1, matches = 0, idx;
                double[] bullets = new double[AIM_FACTORS];
                while (true) {
                        // Starts at least distance/(bulletSpeed-4) entries deep, so each match has
                        // that many newer samples to replay.
                        idx = his.indexOf(his.substring(0, len), Math.max(p + 1, (int) (enemyDistance / (bulletSpeed - 4))));
                        p = idx;
                        if (idx < 0) {
                                // enough matches at this length: stop, otherwise retry with a shorter pattern
                                if (matches > 5 + Math.pow(his.length(), 0.345))
                                        break;
                                continue search;
                        }
                        matches++;
                        bulletDistance = -bulletSpeed;
                        dist = 0;
                        do {
                                // Sums lateral moves toward newer samples until a bullet fired at
                                // the match would have covered the hypotenuse of distance and
                                // sideways drift; the short cast turns a negative sample stored as
                                // a char back into its signed value.
                                dist += (short) his.charAt(--idx);
                        } while (idx > 0 && (bulletDistance += bulletSpeed) * bulletDistance < enemyDistance * enemyDistance + dist * dist);
                        // Turns the drift into a bin offset; the gun then turns to absBearing +
                        // factor × FACTOR_ANGLE, so a factor of 3 selects bin 37.
                        factor = (int)(Math.atan(dist / enemyDistance) / FACTOR_ANGLE);
                        maxWeight = 0;
                        int i = AIM_FACTORS - 1;
                        do {
                                // integer division: only the exactly matching bin scores
                                if ((bullets[i] += 1 / (1 + Math.abs(i - MIDDLE_FACTOR + factor))) > maxWeight) {
                                        maxWeight = bullets[i];
                                        bestFactor = i;
                                }
                        } while (i-- > 0);
                }
                // There are enough matches, so the pattern is not shortened further; if every
                // length falls short, the last bin that was set is used.
                break;
        }
        setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing + (MIDDLE_FACTOR - bestFactor) * FACTOR_ANGLE - getGunHeadingRadians()));
        setFire(isram ? 3 : Math.min(2, Math.min(e.getEnergy(), getEnergy()) / 4));
    }

    public void onDeath(DeathEvent e) {
        // Statics persist between rounds, so a death in the first five rounds keeps flat movement
        // on afterwards.
        if(getRoundNum()<5)
        flat = true;
    }

    public void onHitByBullet(HitByBulletEvent e) {
        // A hit gives the shooter 3 × power energy, and 20 − velocity equals that amount; the
        // speed also feeds the random reversal odds.
        enemyEnergy += 20 - (bulletVelocity = e.getVelocity());
    }
    
    public void onBulletHit(BulletHitEvent e) {
        // Damage we deal also drops enemy energy; it is taken off the last seen energy here so
        // onScannedRobot does not take it for the enemy firing.
        enemyEnergy -= Rules.getBulletDamage(e.getBullet().getPower());
    }
}
