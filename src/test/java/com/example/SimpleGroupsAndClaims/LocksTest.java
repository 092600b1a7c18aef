/*
 * Exercises /g lock and its related commands on blocks inside Alpha's claimed chunk 0. It covers
 * who may open, unlock or break a locked block, how doors and double chests are covered, a
 * per-chunk lock limit, and what survives a restart or an explosion. Players aim with look before
 * each lock command. In setup Alice leads Alpha, Bob is a member, Carol and then Dave were
 * promoted to moderator, and a chest stands at 2,64,2.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocksTest {
    @TempDir
    File folder;
    Session session;

    @BeforeEach
    void start() throws Exception {
        session = new Session(folder);
        session.run("""
                join Alice op
                join Bob
                join Carol
                join Dave
                join Eve
                Alice /g create Alpha
                Alice /g invite Bob
                Bob /g accept Alpha
                Alice /g invite Carol
                Carol /g accept Alpha
                Alice /g invite Dave
                Dave /g accept Alpha
                Alice /g promote Carol
                Alice /g promote Dave
                Alice /g claim
                setblock 2 64 2 CHEST
                """);
    }

    @Test
    void lockLockinfoLockaddLockremoveAndUnlock() {
        has(session.run("Alice look 2 64 2\nAlice /g lock"), "[Alice] &aBlock locked.");
        assertTrue(session.cancels("Bob use 2 64 2"));
        // Once added, Bob may open the chest and is told who locked it.
        has(session.run("Alice /g lockadd Bob\nAlice /g lockinfo"), "[Alice] &aBob added to the lock.",
                "[Alice] &eLock Owner: &f[&eL&f] Alice", "[Alice] &eAllowed: &fBob");
        has(session.run("Bob use 2 64 2"), "[Bob] &eLocked by: [L] Alice");
        has(session.run("Alice /g lockremove Bob"), "[Alice] &aBob removed from the lock.");
        assertTrue(session.cancels("Bob use 2 64 2"));
        has(session.run("Alice /g unlock"), "[Alice] &aBlock unlocked.");
        assertFalse(session.cancels("Bob use 2 64 2"));
    }

    @Test
    void doorIsLockedAtBothHalvesAndDoubleChestAtBothSides() {
        // The door is locked at its upper half and the double chest at the x=7 side, yet the lower
        // half and the other side are refused too.
        session.run("""
                Alice move 5 64 5
                setblock 4 64 4 OAK_DOOR
                Alice look 4 65 4
                Alice /g lock
                setblock 6 64 6 CHEST
                setblock 7 64 6 CHEST
                Alice look 7 64 6
                Alice /g lock
                """);
        assertTrue(session.cancels("Bob use 4 64 4"));
        assertTrue(session.cancels("Bob use 6 64 6"));
    }

    @Test
    void seniorityDecidesWhoOpensAndUnlocks() {
        session.run("""
                setblock 0 64 3 CHEST
                setblock 3 64 0 CHEST
                Bob look 2 64 2
                Bob /g lock
                Carol look 0 64 3
                Carol /g lock
                Alice look 3 64 0
                Alice /g lock
                """);
        // Carol, a moderator, opens the member Bob's chest. Dave, promoted after her, cannot open
        // hers, and Carol cannot open the leader's.
        has(session.run("Carol use 2 64 2"), "[Carol] &eLocked by: [G] Bob");
        assertTrue(session.cancels("Dave use 0 64 3"));
        assertTrue(session.cancels("Carol use 3 64 0"));
        // Unlocking follows the same order: Dave is refused on Carol's lock, while Carol removes
        // Bob's.
        has(session.run("Dave look 0 64 3\nDave /g unlock"), "[Dave] &cYou do not have permission to unlock this (seniority required).");
        has(session.run("Carol look 2 64 2\nCarol /g unlock"), "[Carol] &aBlock unlocked.");
    }

    @Test
    void lockaddAfterARestartOpensOnlyTheAimedBlock() throws Exception {
        session.run("setblock 3 64 0 CHEST\nAlice look 2 64 2\nAlice /g lock\nAlice look 3 64 0\nAlice /g lock");
        session.restart();
        // The chests are placed again after the restart. The lockadd must reach only the aimed
        // chest, not every lock Alice holds.
        session.run("join Alice\njoin Bob\nsetblock 2 64 2 CHEST\nsetblock 3 64 0 CHEST\nAlice look 2 64 2\nAlice /g lockadd Bob");
        assertFalse(session.cancels("Bob use 2 64 2"));
        assertTrue(session.cancels("Bob use 3 64 0"));
    }

    @Test
    void allowedAllyOpensButCannotBreak() {
        session.run("""
                Eve /g create Echo
                Alice /g allyrequest Echo
                Eve /g acceptally Alpha
                Alice look 2 64 2
                Alice /g lock
                Alice /g lockadd Eve
                """);
        has(session.run("Eve use 2 64 2"), "[Eve] &eLocked by: [L] Alice");
        // The lock lets the ally Eve open the chest, but breaking is still refused by the claim,
        // since Echo does not own the chunk.
        has(session.run("Eve break 2 64 2"), "[Eve] &cYou cannot break blocks in this territory.\ncancelled");
    }

    @Test
    void locksInAChunkStopAtTheLimitCountingBothSidesOfADoubleChest() throws Exception {
        session.editConfig("max-locks-per-chunk: 25", "max-locks-per-chunk: 2");
        String out = session.run("""
                Alice /g reload
                Alice move 6.5 64 2.5
                setblock 4 64 2 CHEST
                setblock 5 64 2 CHEST
                setblock 8 64 2 CHEST
                setblock 10 64 2 CHEST
                Alice look 2 64 2
                Alice /g lock
                Alice look 4 64 2
                Alice /g lock
                Alice look 8 64 2
                Alice /g lock
                Alice look 10 64 2
                Alice /g lock
                """);
        String refused = "[Alice] &cYour group has reached the maximum locks in this chunk (2).\n";
        // With a limit of 2, the chest at x=2 makes 1 lock. The double chest at x=4 and 5 would
        // add 2, making 3, so it is refused. The chest at x=8 makes 2, and x=10 would make 3 and
        // is refused.
        has(out, "[Alice] &aBlock locked.\n" + refused + "[Alice] &aBlock locked.\n" + refused);
    }

    @Test
    void doorLockGoesWithItsSupportAndExplosionsSpareOtherLocks() {
        // Each door stands on stone. The explosion at the chest keeps its lock, while the one at
        // the iron door's stone takes the door and its lock.
        session.run("""
                Alice move 2.5 64 2.5
                setblock 4 63 4 STONE
                setblock 4 64 4 OAK_DOOR
                Alice look 4 64 4
                Alice /g lock
                Alice look 2 64 2
                Alice /g lock
                setblock 4 63 0 STONE
                setblock 4 64 0 IRON_DOOR
                Alice look 4 64 0
                Alice /g lock
                explode 2 64 2 1
                explode 4 63 0 1
                """);
        has(session.run("Alice look 2 64 2\nAlice /g lockinfo"), "[Alice] &eLock Owner: ");
        has(session.run("Alice look 4 64 0\nAlice /g lockinfo"), "[Alice] &cYou must be looking at a lockable block");
        // Bob is refused when he breaks the support of a locked door, while Alice's break removes
        // the door lock.
        has(session.run("Bob break 4 63 4"), "[Bob] &cThis is locked.\ncancelled");
        has(session.run("Alice break 4 63 4"), "[Alice] &eDoor lock removed due to support block break.");
        has(session.run("Alice look 4 64 4\nAlice /g lockinfo"), "[Alice] &cThis block is not locked.");
    }
}
