/*
 * Runs one Robocode battle inside the constructor and records each turn's snapshot with Weak's
 * static bp beside it, so turns.get(i) and bp.get(i) describe the same turn. The results array is
 * filled when the battle completes.
 */
package ary.micro;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.ITurnSnapshot;

/** A battle run in Robocode's engine: each turn's snapshot and Weak's bp. Weak is robot 0. */
class Battle extends BattleAdaptor {
    static final RobocodeEngine engine = new RobocodeEngine(new File("target"));
    /**
     * Holds each non-final static of Weak as it was before the first battle, so every later battle
     * starts from those same values.
     */
    static final Map<Field, Object> first = new HashMap<>();
    final List<ITurnSnapshot> turns = new ArrayList<>();
    BattleResults[] results;
    final List<Double> bp = new ArrayList<>();

    Battle(int rounds, String enemies, RobotSetup... at) {
        // Robocode keeps Weak's class, and its statics, across battles
        try {
            for (Field f : Weak.class.getDeclaredFields())
                if (!Modifier.isFinal(f.getModifiers())) {
                    if (!first.containsKey(f))
                        first.put(f, f.get(null));
                    f.set(null, first.get(f));
                }
        } catch (IllegalAccessException x) {
            throw new AssertionError(x);
        }
        // Reseeding Robocode's random source makes each battle with the same arguments play out
        // the same way.
        RandomFactory.resetDeterministic(0);
        engine.addBattleListener(this);
        // Passing true makes runBattle block until the battle ends, so turns, bp and results are
        // complete when the constructor returns. With no setups, null lets the engine place the
        // robots itself.
        engine.runBattle(new BattleSpecification(new BattlefieldSpecification(), rounds, 450, .1, 100, false,
                engine.getLocalRepository("ary.micro.Weak*," + enemies), at.length > 0 ? at : null), true);
        // The engine is shared, so the listener must be removed or it would record later battles
        // too.
        engine.removeBattleListener(this);
    }

    public void onTurnEnded(TurnEndedEvent e) {
        turns.add(e.getTurnSnapshot());
        bp.add(Weak.bp);
    }

    public void onBattleCompleted(BattleCompletedEvent e) {
        results = e.getIndexedResults();
    }
}
