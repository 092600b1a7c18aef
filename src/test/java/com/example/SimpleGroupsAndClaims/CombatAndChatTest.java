/*
 * Checks that hits are refused between group members or allies and inside safe zones, and that
 * other hits start a combat timer shown in a boss bar. It also checks that chat lines carry the
 * sender's group tag, with brackets coloured by the recipient's relation. Alpha (Alice, Bob) and
 * Delta (Dave) are allies, Carol leads the unrelated Gamma and Eve has no group.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static com.example.SimpleGroupsAndClaims.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CombatAndChatTest {
    /** Another plug-in, muting every chat line before this one sees it. */
    public static class Mute implements Listener {
        @EventHandler(priority = EventPriority.LOW)
        public void onChat(AsyncPlayerChatEvent event) {
            event.setCancelled(true);
        }
    }

    @TempDir
    File folder;
    Session session;

    @BeforeEach
    void start() throws Exception {
        session = new Session(folder);
        // A one-second timer lets the test reach expiry with a short wait. The /g reload in the
        // setup makes the edited value take effect.
        session.editConfig("timer-duration-seconds: 15", "timer-duration-seconds: 1");
        session.run("""
                join Alice op
                join Bob
                join Carol
                join Dave
                join Eve
                Alice /g reload
                Alice /g create Alpha
                Alice /g invite Bob
                Bob /g accept Alpha
                Dave /g create Delta
                Alice /g allyrequest Delta
                Dave /g acceptally Alpha
                Carol /g create Gamma
                """);
    }

    @Test
    void pvpIsRefusedInSafeZonesAndAmongFriendsAndStartsTheCombatTimer() {
        has(session.run("Alice hit Bob"), "[Alice] &cYou cannot PvP group members or allies.\ncancelled");
        assertTrue(session.cancels("Alice hit Dave"));
        session.run("Alice move 40 64 0.5\nAlice /g setsafezone\nCarol move 40 64 0.5");
        has(session.run("Alice hit Carol"), "[Alice] &cYou cannot PvP in the spawn zone.\ncancelled");
        // The 5 damage drops Carol from 20 to 15 health, and both attacker and victim get the
        // timer.
        session.run("Alice move 0.5 64 0.5\nCarol move 0.5 64 0.5\nAlice hit Carol 5");
        has(session.run("Carol screen\nAlice screen"), "[Carol boss bar] &cIn Combat (Do not log out): 1s (1.00)",
                "[Carol health] 15.0", "[Alice boss bar] &cIn Combat (Do not log out): 1s");
        // Waiting 2.5 seconds outlasts the one-second timer.
        has(session.run("wait 2.5\nCarol screen"), "[Carol action bar] &aYour combat timer has expired. You can now safely log out.");
        lacks(session.run("Carol screen"), "boss bar");
        // A projectile hit restarts combat, so quitting right after it counts as logging out
        // during combat.
        session.run("Alice shoot Carol 2");
        has(session.run("quit Carol"), "[console] &cCarol was killed by Alice for logging out during combat.");
        // 25 damage kills Alice outright; after death her health is back at 20 and her timer is
        // gone.
        session.run("Eve hit Alice 25");
        String dead = session.run("Alice screen");
        has(dead, "[Alice health] 20.0");
        lacks(dead, "boss bar");
    }

    @Test
    void chatShowsTheGroupTagWithBracketsColouredForEachRecipient() {
        session.run("Alice /g setcolor RED");
        String out = session.run("Alice chat hello\nEve chat hi");
        String tag = "[&cAlpha%s] &f[&eL&f]&r Alice: hello";
        // Alice's own group gets &a, the ally Dave &d, and the unrelated Carol and the console &f.
        // Eve's line has no tag because she has no group.
        has(out, "[Bob] &a" + tag.formatted("&a"), "[Alice] &a" + tag.formatted("&a"), "[Dave] &d" + tag.formatted("&d"),
                "[Carol] &f" + tag.formatted("&f"), "[console] &f" + tag.formatted("&f"), "[Bob] Eve: hi");
        has(session.run("Bob chat yo"), "[Alice] &a[&cAlpha&a] &f[&fG&f]&r Bob: yo");
        // The listener is registered only at this point, so the earlier lines in this test are not
        // muted.
        Bukkit.getPluginManager().registerEvents(new Mute(), Bukkit.getPluginManager().getPlugin("SimpleGroupsAndClaims"));
        lacks(session.run("Bob chat hush"), "hush");
    }

    @Test
    void groupColourIsSetByTheLeaderOrAnOperator() {
        // The lower-case blue is accepted and stored as BLUE.
        has(session.run("Alice /g setcolor blue\nAlice /g info"), "[Alice] &aGroup color set to BLUE.",
                "[Alice] &eGroup Name: &9Alpha");
        has(session.run("Alice /g setgroupcolor Delta GOLD\nDave /g info"), "[Alice] &aGroup Delta's color set to GOLD.",
                "[Dave] &eGroup Name: &6Delta");
        has(session.run("Dave chat hey"), "[Dave] &a[&6Delta&a]");
    }
}
