package ary.micro;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.ITurnSnapshot;

/** Runs a real battle in Robocode's engine, keeping each turn's snapshot. Weak is robot 0. */
class Battle extends BattleAdaptor {
    static final RobocodeEngine engine = new RobocodeEngine(new File("target"));
    static final Map<Field, Object> first = new HashMap<>();
    final List<ITurnSnapshot> turns = new ArrayList<>();
    BattleResults[] results;

    Battle(int rounds, String enemies) {
        // Robocode keeps Weak's class across battles: each battle starts from Weak's first statics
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
        RandomFactory.resetDeterministic(0);
        engine.addBattleListener(this);
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(),
                engine.getLocalRepository("ary.micro.Weak*," + enemies)), true);
        engine.removeBattleListener(this);
    }

    public void onTurnEnded(TurnEndedEvent e) {
        turns.add(e.getTurnSnapshot());
    }

    public void onBattleCompleted(BattleCompletedEvent e) {
        results = e.getIndexedResults();
    }
}
