/*
 * Drives a scripted server session through chunk claims, operator safe and neutral zones, the
 * sidebar claim map, zone entry messages and territory protection. Each step checks either the
 * text it prints or whether an event is cancelled. Every test starts from the state built in
 * start: Alice is an operator leading Alpha with Bob as member, Carol is groupless and Dave leads
 * Delta. Chunk n spans x from 16n to 16n+15, so x=20 is chunk 1, x=40 chunk 2 and x=60 chunk 3.
 * Players who have not moved share chunk 0.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static com.example.SimpleGroupsAndClaims.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimsAndZonesTest {
    /**
     * JUnit gives each test a fresh directory, so no claims or groups carry over from an earlier
     * test.
     */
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
                Alice /g create Alpha
                Alice /g invite Bob
                Bob /g accept Alpha
                Dave /g create Delta
                """);
    }

    @Test
    void claimAndUnclaim() {
        // Dave's first claim fails because Alice holds the chunk. Once Alice unclaims, Dave takes
        // it, so Alice's second unclaim is refused because the chunk now belongs to Delta.
        String out = session.run("""
                Alice /g claim
                Dave /g claim
                Alice /g unclaim
                Dave /g claim
                Alice /g unclaim
                """);
        has(out, "[Alice] &aChunk claimed.", "[Dave] &cChunk already claimed.", "[Alice] &aChunk unclaimed.",
                "[Dave] &aChunk claimed.", "[Alice] &cThis is not your group's chunk.");
    }

    @Test
    void mapIsDrawnRedrawnTurnedAndToggled() {
        // Before any claim, the first map row under the title shows only unclaimed cells.
        has(session.run("Bob screen"), "[Bob sidebar] &6Claim Map\n[Bob sidebar] &0&r&8▒");
        // Alice claims chunk 1, which lies east of chunk 0 where Bob stands.
        session.run("Alice move 20 64 0.5\nAlice /g claim");
        // Facing south (yaw 0), east is on the left: the claim in chunk 1 is left of Bob's own chunk.
        has(session.run("Bob screen"), "[Bob sidebar] &4&r&8▒&8▒&8▒&a▒&8█&8▒&8▒&8▒&8▒");
        session.run("Alice move 0.5 64 0.5");
        // Back in chunk 0, Alice's row for her own chunk matches Bob's view.
        has(session.run("Alice screen"), "[Alice sidebar] &3&r&8▒&8▒&8▒&8▒&8▓&8▒&8▒&8▒&8▒",
                "[Alice sidebar] &4&r&8▒&8▒&8▒&a▒&8█&8▒&8▒&8▒&8▒");
        // The map turns on the move after the facing changed, as the player's location then holds the new yaw.
        session.run("Alice move 0.5 64 1 180\nAlice move 0.5 64 2 180");
        // Facing north (yaw 180), east is on the right, so the claim moves to the right of the
        // player's cell.
        has(session.run("Alice screen"), "[Alice sidebar] &4&r&8▒&8▒&8▒&8▒&8█&a▒&8▒&8▒&8▒");
        session.run("Alice move 0.5 64 2 -90\nAlice move 0.5 64 3 -90");
        // Facing east (yaw -90), the claim lies straight ahead. It shows as the middle cell of the
        // &3 row rather than beside the player in the &4 row.
        has(session.run("Alice screen"), "[Alice sidebar] &3&r&8▒&8▒&8▒&8▒&a▓&8▒&8▒&8▒&8▒");
        has(session.run("Alice /g map\nAlice screen"), "[Alice] &cMap disabled.\n[Alice sidebar] \n[Alice health]");
        has(session.run("Alice /g map\nAlice screen"), "[Alice] &aMap enabled.\n[Alice sidebar] &6Claim Map");
    }

    @Test
    void actionBarNamesTheZoneEntered() {
        // Chunk 1 becomes Alpha's claim, chunk 2 a safe zone and chunk 3 a neutral zone.
        session.run("""
                Alice move 20 64 0.5
                Alice /g claim
                Alice move 40 64 0.5
                Alice /g setsafezone
                Alice move 60 64 0.5
                Alice /g setneutralzone
                """);
        // The colour depends on the viewer: member Bob sees &a and outsider Dave sees &e for the
        // same land.
        assertTrue(session.run("Bob move 20 64 0.5").contains("[Bob action bar] &aEntering Alpha's land"));
        assertTrue(session.run("Dave move 20 64 0.5").contains("[Dave action bar] &eEntering Alpha's land"));
        assertTrue(session.run("Dave move 40 64 0.5").contains("[Dave action bar] &9Entering Safe Zone"));
        assertTrue(session.run("Dave move 60 64 0.5").contains("[Dave action bar] &6Entering Neutral Zone"));
        // x=80 is in chunk 5, which is unclaimed, so Dave sees the wilderness message.
        assertTrue(session.run("Dave move 80 64 0.5").contains("[Dave action bar] &8Entering Wilderness"));
        // x=81 is still in chunk 5, so the zone does not change and nothing is printed.
        assertTrue(session.run("Dave move 81 64 0.5").isEmpty());
    }

    @Test
    void operatorSetsAndRemovesZones() {
        // The order matters: each claim is refused while a zone covers the chunk, and each second
        // remove finds no zone. The final claim succeeds only because both zones were removed.
        String out = session.run("""
                Alice /g setsafezone
                Alice /g claim
                Alice /g removesafezone
                Alice /g removesafezone
                Alice /g setneutralzone
                Alice /g claim
                Alice /g removeneutralzone
                Alice /g removeneutralzone
                Alice /g claim
                """);
        has(out, "[Alice] &aChunk set as spawn safe zone.", "[Alice] &cCannot claim in spawn safe zone.",
                "[Alice] &aChunk removed from spawn safe zone.", "[Alice] &cThis chunk is not a spawn safe zone.",
                "[Alice] &aChunk set as neutral zone.", "[Alice] &cCannot claim in neutral zone.",
                "[Alice] &aChunk removed from neutral zone.", "[Alice] &cThis chunk is not a neutral zone.",
                "[Alice] &aChunk claimed.");
    }

    @Test
    void claimIsClosedToOutsidersAndOpenToTheGroup() {
        // Chunk 0 becomes Alpha's claim, and the chest and stone give the use, break, fill and
        // empty lines something to act on.
        session.run("Alice /g claim\nsetblock 2 64 2 CHEST\nsetblock 3 64 3 STONE");
        String outsider = session.run("""
                Carol place 4 64 4 STONE
                Carol break 3 64 3
                Carol fill 3 64 3
                Carol empty 3 64 3
                Carol use 2 64 2
                Carol frame 5 64 5
                Carol stand 5 64 5
                Carol hitframe 5 64 5
                Carol use 3 64 3 MINECART
                Carol use 3 64 3 ITEM_FRAME NORTH
                """);
        has(outsider, "[Carol] &cYou cannot place blocks in this territory.", "[Carol] &cYou cannot break blocks in this territory.",
                "[Carol] &cYou cannot take that in this territory!", "[Carol] &cYou cannot place that in this territory!",
                "[Carol] &cYou cannot interact with this in this territory!", "[Carol] &cYou cannot interact with that in this territory!",
                "[Carol] &cYou cannot modify armor stands in this territory!", "[Carol] &cYou cannot break that in this territory!",
                "[Carol] &cYou cannot place minecarts in this territory!");
        // Splitting on cancelled\n with limit -1 keeps the trailing empty piece. So 11 pieces
        // means exactly 10 cancellations, one for each of Carol's lines.
        assertTrue(outsider.split("cancelled\n", -1).length == 11, outsider);
        // Break comes last for Bob because it succeeds and would remove the stone that the earlier
        // lines at 3 64 3 aim at.
        String member = session.run("""
                Bob place 4 64 4 STONE
                Bob fill 3 64 3
                Bob empty 3 64 3
                Bob use 2 64 2
                Bob frame 5 64 5
                Bob stand 5 64 5
                Bob hitframe 5 64 5
                Bob use 3 64 3 MINECART
                Bob use 3 64 3 ITEM_FRAME NORTH
                Bob break 3 64 3
                """);
        lacks(member, "cancelled", "cannot");
    }

    @Test
    void worldIsGuardedInZonesAndAcrossClaims() {
        // Alpha owns chunk 0, Delta chunk 1, chunk 2 is a safe zone and chunk 3 is neutral. The
        // stones at x=14 and x=18 give the pistons something to move.
        session.run("""
                Alice /g claim
                Dave move 20 64 0.5
                Dave /g claim
                Alice move 40 64 0.5
                Alice /g setsafezone
                Alice move 60 64 0.5
                Alice /g setneutralzone
                setblock 14 64 5 STONE
                setblock 40 64 5 STONE
                setblock 5 64 5 STONE
                setblock 18 64 5 STONE
                """);
        // Water flowing east from x=31 in Delta's chunk would enter the safe zone at x=32 and is
        // stopped. The flow from x=15 into Delta's x=16 is expected to pass.
        assertTrue(session.cancels("flow 31 64 5 EAST"));
        assertFalse(session.cancels("flow 15 64 5 EAST"));
        // Extending east from x=13 pushes only the stone at x=14 to x=15, which is still in chunk
        // 0.
        assertFalse(session.cancels("piston 13 64 5 EAST extend"));
        session.run("setblock 15 64 5 STONE");
        // With a second stone at x=15, the push moves it to x=16 in Delta's chunk, so the extend
        // is cancelled.
        assertTrue(session.cancels("piston 13 64 5 EAST extend"));
        // The piston at x=16 in Delta's chunk reaches west into Alpha's chunk 0, while the one at
        // x=20 acts within chunk 1.
        assertTrue(session.cancels("piston 16 64 5 WEST retract"));
        assertFalse(session.cancels("piston 20 64 5 WEST retract"));
        // Explosions and falling blocks are stopped in the safe and neutral zones but not on a
        // group's claim.
        assertTrue(session.cancels("explode 40 64 5"));
        assertFalse(session.cancels("explode 5 64 5"));
        assertTrue(session.cancels("fall 60 64 5"));
        assertFalse(session.cancels("fall 5 64 5"));
    }
}
