/*
 * Stops the server, rewrites activity records in the saved groups.yml, and starts it again so the
 * inactivity check at start acts on the edited data. Bob, whose last-active value is set to 1, is
 * expected to be gone from Alpha. Moderator Carol, left with no record, stays only as a plain
 * member. Delta, with no record for anyone, is deleted, while Echo survives though its leader Eve
 * has no record.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static com.example.SimpleGroupsAndClaims.Session.lacks;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InactivityTest {
    @TempDir
    File folder;

    @Test
    void dailyCheckAtStartKicksDemotesAndDeletes() throws Exception {
        Session session = new Session(folder);
        session.run("""
                join Alice
                join Bob
                join Carol
                join Dave
                join Eve
                join Frank
                Alice /g create Alpha
                Alice /g invite Bob
                Bob /g accept Alpha
                Alice /g invite Carol
                Carol /g accept Alpha
                Alice /g promote Carol
                Dave /g create Delta
                Eve /g create Echo
                Eve /g invite Frank
                Frank /g accept Echo
                """);
        // Editing the file between stop and start lets the restarted session read the changed
        // records.
        session.stop();
        File file = session.file("groups.yml");
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(file);
        // Bob was last seen long ago; Carol, Dave and Eve have no recorded activity.
        groups.set("Alpha.last-active." + groups.getStringList("Alpha.members").get(0), 1L);
        groups.set("Alpha.last-active." + groups.getStringList("Alpha.moderators").get(0), null);
        groups.set("Delta.last-active", null);
        groups.set("Echo.last-active." + groups.getString("Echo.leader"), null);
        groups.save(file);
        session.start();
        // Only Alice and Carol rejoin, and Delta's deletion notice goes to the console.
        String out = session.run("""
                join Alice
                join Carol
                Alice /g info
                Alice /g info Delta
                Alice /g info Echo
                """);
        has(out, "[console] &eGroup Delta has been deleted due to inactivity.",
                "[Alice] &eGroup Members: &f[&eL&f] Alice&7, &f[&fG&f] Carol\n", "[Alice] &cGroup not found.",
                "[Alice] &eGroup Name: &fEcho");
        lacks(out, "Bob");
    }
}
