/*
 * Builds up one group's whole saved state in a first server session through console lines, then
 * restarts the server in the same temporary folder. It then checks, from the printed output of a
 * second session, that members and ranks, the claim, the chest lock, alliances, pending invites
 * and ally requests, the colour and the safe and neutral zones all came back.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static com.example.SimpleGroupsAndClaims.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    File folder;

    @Test
    void everythingSavedIsBackAfterARestart() throws Exception {
        // The stand-in keeps blocks in memory only, so the chest is set again after the restart.
        Session session = new Session(folder);
        // Both files must exist after the first start alone, before any command has run.
        assertTrue(session.file("config.yml").isFile());
        assertTrue(session.file("groups.yml").isFile());
        session.run("""
                join Alice op
                join Bob
                join Carol
                join Dave
                join Erin
                join Frank
                Alice /g create Alpha
                Alice /g invite Bob
                Bob /g accept Alpha
                Alice /g invite Carol
                Carol /g accept Alpha
                Alice /g promote Carol
                Alice /g claim
                setblock 2 64 2 CHEST
                Alice look 2 64 2
                Alice /g lock
                Alice /g lockadd Bob
                Dave /g create Beta
                Alice /g allyrequest Beta
                Dave /g acceptally Alpha
                Erin /g create Gamma
                Erin /g allyrequest Alpha
                Alice /g invite Frank
                Alice /g setcolor RED
                Alice move 40 64 40
                Alice /g setsafezone
                Alice move 80 64 80
                Alice /g setneutralzone
                """);
        // Restart disables the plug-in and loads a new instance of it in the same folder, so
        // everything checked below can only come from what the first instance wrote to its files.
        session.restart();
        // Dave is not rejoined, so Beta still showing as an ally comes from saved data alone.
        // Erin's break at (3, 64, 3) lies in the same chunk as spawn at (0.5, 64, 0.5), where
        // Alice stood when she claimed.
        String out = session.run("""
                join Alice op
                join Bob
                join Carol
                join Erin
                join Frank
                Alice /g info
                setblock 2 64 2 CHEST
                Alice look 2 64 2
                Alice /g lockinfo
                Erin break 3 64 3
                Frank /g accept Alpha
                Alice /g acceptally Gamma
                Alice move 40 64 40
                Alice move 80 64 80
                """);
        has(out, "[Alice] &eGroup Name: &cAlpha", "Group Claims: &f1 / 10",
                "&f[&eL&f] Alice", "&f[&9M&f] Carol", "&f[&fG&f] Bob", "Group Allies: &fBeta&f",
                "[Alice] &eAllowed: &fBob", "[Erin] &cYou cannot break blocks in this territory.",
                "[Frank] &aJoined Alpha", "[Alice] &aAlliance accepted with Gamma.",
                "[Alice action bar] &9Entering Safe Zone", "[Alice action bar] &6Entering Neutral Zone");
        // Neither text may appear, which shows that the lock was found and that Frank's invite and
        // Gamma's ally request were still pending after the restart.
        lacks(out, "not locked", "No pending");
    }
}
