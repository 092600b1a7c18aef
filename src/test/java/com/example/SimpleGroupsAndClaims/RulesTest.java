/*
 * Checks the rules around groups: name rules, which role each command needs, claim growth with
 * group age, claims during combat, zones outside the overworld and the accepted colours. In setup
 * Alice is an operator leading Alpha, Bob is a member, Carol a moderator, and Dave has no group.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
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
                Alice /g invite Carol
                Carol /g accept Alpha
                Alice /g promote Carol
                """);
    }

    @Test
    void groupNamesMustBeOfRightLengthAllowedFreeAndTheCreatorGroupless() throws Exception {
        // Blacklisting admin and reloading makes ADMIN refused as well, so the match ignores case.
        session.editConfig("blacklist: []", "blacklist: [admin]");
        String out = session.run("""
                Alice /g reload
                Dave /g create Ab
                Dave /g create Abcdefghijklmnopqrstu
                Dave /g create ADMIN
                Dave /g create a.b
                Dave /g create neutral_zones
                Dave /g create Alpha
                Bob /g create Bravo
                """);
        // Ab has 2 characters and Abcdefghijklmnopqrstu has 21. ADMIN, a.b and neutral_zones each
        // give the same refusal, so that line is expected three times in a row.
        has(out, "[Dave] &cGroup name must be at least 3 characters long.", "[Dave] &cGroup name cannot exceed 20 characters.",
                "[Dave] &cGroup name is not allowed.\n".repeat(3), "[Dave] &cGroup already exists.", "[Bob] &cYou are already in a group.");
    }

    @Test
    void commandsAreRefusedToThoseWithoutTheRole() {
        String out = session.run("""
                Carol /g rename Other
                Carol /g kick Bob
                Carol /g setcolor RED
                Bob /g invite Dave
                Bob /g claim
                Bob /g setsafezone
                Bob /g reload
                Bob /g setgroupcolor Alpha RED
                """);
        // Carol is a moderator, so only leader-only commands are refused to her. Bob, a member
        // without operator rights, is refused both moderator and operator commands.
        has(out, "[Carol] &cOnly the leader can rename the group.", "[Carol] &cYou must be the leader to kick.",
                "[Carol] &cOnly the leader can set the group color.", "[Bob] &cYou must be the leader or a moderator to invite.",
                "[Bob] &cYou must be the leader or a moderator to claim.", "[Bob] &cYou do not have permission to set safe zones.",
                "[Bob] &cYou do not have permission to reload the config.", "[Bob] &cYou do not have permission to set group colors.");
    }

    @Test
    void claimLimitGrowsWithEachWholeWeekOfTheGroupsAge() throws Exception {
        session.stop();
        File file = session.file("groups.yml");
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(file);
        // Creation is moved 20 days back, which holds two whole weeks. The limit is expected to
        // rise from the starting 10 to 14.
        groups.set("Alpha.creationTime", System.currentTimeMillis() - 20L * 24 * 60 * 60 * 1000);
        groups.save(file);
        session.start();
        has(session.run("join Alice\nAlice /g info"), "[Alice] &eGroup Claims: &f0 / 14");
    }

    @Test
    void noClaimInCombatAndUnclaimDropsTheLocks() {
        // Dave's hit puts Alice in combat, so her claim fails while Carol's works. Unclaiming
        // drops the lock, so after reclaiming the chest is no longer locked.
        String out = session.run("""
                Dave hit Alice
                Alice /g claim
                Carol /g claim
                setblock 2 64 2 CHEST
                Carol look 2 64 2
                Carol /g lock
                Carol /g unclaim
                Carol /g claim
                Carol /g lockinfo
                """);
        has(out, "[Alice] &cYou cannot claim chunks while in combat.", "[Carol] &aBlock locked.",
                "[Carol] &aChunk unclaimed.", "[Carol] &cThis block is not locked.");
    }

    @Test
    void zonesApplyInTheOverworldOnly() {
        // In world_nether the safe zone is still set, but it does not block the claim.
        String out = session.run("""
                Alice move 0.5 64 0.5 0 world_nether
                Alice /g setsafezone
                Alice /g claim
                """);
        has(out, "[Alice] &aChunk set as spawn safe zone.", "[Alice] &aChunk claimed.");
    }

    @Test
    void combatFollowsIntoSafeZonesAndMinecartsLandBesideTheClickedFace() {
        // Combat starts at x=20, outside the safe zone in chunk 0, so the later hit inside the
        // zone is allowed.
        session.run("""
                Alice /g setsafezone
                Alice move 20 64 0.5
                Dave move 20 64 0.5
                Dave hit Alice
                Alice move 0.5 64 0.5
                Dave move 0.5 64 0.5
                """);
        assertFalse(session.cancels("Dave hit Alice"));
        session.run("Alice move 20 64 0.5\nAlice /g claim");
        // Alice claims chunk 1 (x from 16 to 31). A minecart used on the east face of x=31 lands
        // at x=32 in chunk 2, outside the claim, so Dave is not refused.
        assertFalse(session.cancels("Dave use 31 64 5 MINECART EAST"));
    }

    @Test
    void setcolorTakesOnlyThePlainColours() {
        // BOLD is a format and PINK is no colour name. Both are refused, and the group keeps its
        // white &f name.
        has(session.run("Alice /g setcolor BOLD\nAlice /g setcolor PINK"), "[Alice] &cInvalid color. Use one of: ",
                "[Alice] &cInvalid color. Use one of: ");
        has(session.run("Alice /g info"), "[Alice] &eGroup Name: &fAlpha");
    }
}
