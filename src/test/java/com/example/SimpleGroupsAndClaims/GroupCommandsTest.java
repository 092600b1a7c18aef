/*
 * Runs each /g subcommand through a scripted session and checks the replies, the notices sent to
 * other players and the console, and the state /g info shows afterwards. In setup Alice is an
 * operator leading Alpha, Dave leads Delta, and Bob and Carol start groupless. Member lists put a
 * rank mark before each name: [&eL&f] for the leader, [&9M&f] for a moderator and [&fG&f] for a
 * plain member.
 */
package com.example.SimpleGroupsAndClaims;

import static com.example.SimpleGroupsAndClaims.Session.has;
import static com.example.SimpleGroupsAndClaims.Session.lacks;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroupCommandsTest {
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
                Dave /g create Delta
                """);
    }

    @Test
    void helpListsSetcolorForLeadersAndAdminLinesForOperators() {
        // Alice is both leader and operator, so she sees leader lines such as setcolor and admin
        // lines such as setsafezone and reload.
        String leaderAndOp = session.run("Alice /g");
        has(leaderAndOp, "[Alice] &e/g create <name>", "[Alice] &e/g lockremove <player>",
                "[Alice] &e/g setcolor <color>", "[Alice] &e/g setsafezone", "[Alice] &e/g reload");
        String leader = session.run("Dave /g");
        has(leader, "[Dave] &e/g claim", "[Dave] &e/g setcolor <color>");
        lacks(leader, "setsafezone", "reload");
        // Bob has no group and no operator rights, so neither line is listed for him.
        lacks(session.run("Bob /g"), "setcolor", "setsafezone");
    }

    @Test
    void createMakesTheLeaderAndTellsEveryone() {
        String out = session.run("Bob /g create Bravo\nBob /g info");
        // Carol and the console are outside the new group, yet both are told of it.
        has(out, "[Bob] &aGroup Bravo created.", "[Carol] &eBob has created the group: Bravo",
                "[console] &eBob has created the group: Bravo", "[Bob] &eGroup Members: &f[&eL&f] Bob");
    }

    @Test
    void renameCarriesInvitesAndAllianceRequests() {
        // Invites and alliance requests made under the name Alpha must still work under Omega. Bob
        // accepts Omega, Alice accepts Gamma's request and Dave accepts Omega, while the old name
        // no longer resolves.
        String out = session.run("""
                Carol /g create Gamma
                Alice /g invite Bob
                Carol /g allyrequest Alpha
                Alice /g allyrequest Delta
                Alice /g rename Omega
                Bob /g accept Omega
                Alice /g acceptally Gamma
                Dave /g acceptally Omega
                Carol /g info Alpha
                """);
        has(out, "[Alice] &aGroup renamed to Omega.", "[Carol] &eAlice has renamed their group from Alpha to Omega",
                "[Bob] &aJoined Omega", "[Alice] &aAlliance accepted with Gamma.", "[Dave] &aAlliance accepted with Omega.",
                "[Carol] &cGroup not found.");
    }

    @Test
    void inviteUninviteAndAccept() {
        // The revoked invite makes Bob's first accept fail. Carol creates Gamma before accepting,
        // so her accept is refused.
        String out = session.run("""
                Alice /g invite Bob
                Alice /g uninvite Bob
                Bob /g accept Alpha
                Alice /g invite Bob
                Bob /g accept Alpha
                Alice /g invite Carol
                Carol /g create Gamma
                Carol /g accept Alpha
                Alice /g info
                """);
        // The member list ends right after Bob, which shows Carol was not added.
        has(out, "[Bob] &aYou have been invited to Alpha. Use /g accept Alpha", "[Alice] &aRevoked invite for Bob.",
                "[Bob] &cYour invite to Alpha has been revoked.", "[Bob] &cNo pending invite for that group.",
                "[Bob] &aJoined Alpha", "[Carol] &cYou are already in a group.", "[Alice] &eGroup Members: &f[&eL&f] Alice&7, &f[&fG&f] Bob\n");
    }

    @Test
    void kickRemovesTheMember() {
        String out = session.run("""
                Alice /g invite Bob
                Bob /g accept Alpha
                Alice /g kick Bob
                Alice /g info
                Bob /g create Bravo
                """);
        has(out, "[Bob] &cYou have been kicked from Alpha", "[Alice] &aKicked Bob", "[Bob] &aGroup Bravo created.");
        // Bob's member entry is gone from the info output.
        lacks(out, "&f[&fG&f] Bob");
    }

    @Test
    void promoteAndDemote() {
        session.run("Alice /g invite Bob\nBob /g accept Alpha");
        has(session.run("Alice /g promote Bob\nAlice /g info"), "[Alice] &aBob has been promoted to moderator.",
                "[Bob] &aYou have been promoted to moderator in Alpha.", "&f[&9M&f] Bob");
        has(session.run("Alice /g demote Bob\nAlice /g info"), "[Alice] &aBob has been demoted to member.",
                "[Bob] &cYou have been demoted to member in Alpha.", "&f[&fG&f] Bob");
    }

    @Test
    void transferHandsTheLeadAndTheOldLeaderStaysAMember() {
        // After the transfer Alice is a plain member, so her rename is refused.
        String out = session.run("""
                Alice /g invite Bob
                Bob /g accept Alpha
                Alice /g transfer Bob
                Alice /g rename Other
                Bob /g info
                """);
        has(out, "[Bob] &aYou are now the leader of Alpha.", "[Carol] &eAlice has transferred leadership of Alpha to Bob.",
                "[Alice] &cOnly the leader can rename the group.", "&f[&eL&f] Bob&7, &f[&fG&f] Alice");
    }

    @Test
    void leaveIsForMembersOnly() {
        // Alice is still the leader when she tries to leave, so she is refused. Bob's info then
        // fails because he has left.
        String out = session.run("""
                Alice /g invite Bob
                Bob /g accept Alpha
                Bob /g leave
                Alice /g leave
                Bob /g info
                """);
        has(out, "[Bob] &aYou have left the group.", "[Alice] &cLeaders cannot leave. Use /g delete or /g transfer instead.",
                "[Bob] &cYou are not in a group.");
    }

    @Test
    void deleteFreesClaimsAlliesAndInvites() {
        // Dave has not moved, so he stands in the chunk Alice claimed. After the delete that chunk
        // is free and his claim works, the alliance is gone from his info, and Bob's invite no
        // longer exists.
        String out = session.run("""
                Alice /g claim
                Alice /g allyrequest Delta
                Dave /g acceptally Alpha
                Alice /g invite Bob
                Alice /g delete
                Bob /g accept Alpha
                Dave /g info
                Dave /g claim
                """);
        has(out, "[Alice] &aGroup deleted.", "[Carol] &eAlice has destroyed their group: Alpha",
                "[Bob] &cNo pending invite for that group.", "[Dave] &eGroup Allies: &fNone", "[Dave] &aChunk claimed.");
    }

    @Test
    void alliancesAreRequestedAcceptedDeniedAndEnded() {
        session.run("Bob /g create Bravo");
        // Bravo's request is denied, so the later accept finds nothing pending and Delta stays the
        // only ally.
        String out = session.run("""
                Alice /g allyrequest Delta
                Dave /g acceptally Alpha
                Bob /g allyrequest Alpha
                Alice /g denyally Bravo
                Alice /g acceptally Bravo
                Alice /g info
                """);
        has(out, "[Dave] &aAlpha has requested an alliance. Use /g acceptally Alpha",
                "[Alice] &aAlliance request sent to Delta.", "[Alice] &aDelta has accepted your alliance request.",
                "[Alice] &aAlliance request from Bravo denied.", "[Alice] &cNo pending alliance request from Bravo.",
                "[Alice] &eGroup Allies: &fDelta&f");
        has(session.run("Dave /g unally Alpha\nAlice /g info"), "[Dave] &aRemoved alliance with Alpha.",
                "[Alice] &cDelta has ended the alliance.", "[Alice] &eGroup Allies: &fNone");
    }

    @Test
    void infoShowsOwnOrNamedGroup() {
        // A new group has no claims and a limit of 10, the starting-claims value in the config.
        has(session.run("Alice /g info"), "[Alice] &eGroup Name: &fAlpha", "[Alice] &eGroup Claims: &f0 / 10",
                "[Alice] &eGroup Created: ", "[Alice] &eNext Claim Growth: ");
        has(session.run("Alice /g info Delta\nBob /g info"), "[Alice] &eGroup Name: &fDelta",
                "[Alice] &eGroup Members: &f[&eL&f] Dave", "[Bob] &cYou are not in a group.");
    }

    @Test
    void reloadTakesAChangedConfig() throws Exception {
        // The edit counts only after /g reload. With a limit of 1, the second claim at x=20 (chunk
        // 1) hits the limit.
        session.editConfig("starting-claims: 10", "starting-claims: 1");
        String out = session.run("""
                Alice /g reload
                Alice /g info
                Alice /g claim
                Alice move 20 64 0.5
                Alice /g claim
                """);
        has(out, "[Alice] &aConfiguration reloaded.", "[Alice] &eGroup Claims: &f0 / 1", "[Alice] &aChunk claimed.",
                "[Alice] &cYour group has reached the claim limit.");
    }

    @Test
    void tabCompletesCommandsPlayersGroupsAndColours() {
        // The trailing space asks for a subcommand. Bob is groupless, so leader and operator
        // commands are left out.
        String member = session.run("Bob tab ");
        has(member, "[Bob tab] accept, acceptally, allyrequest, claim, create, delete, demote, deny");
        lacks(member, "setcolor", "reload");
        session.run("Dave /g allyrequest Alpha");
        // A text block strips trailing spaces, so \s keeps the space that asks for the next
        // argument.
        String out = session.run("""
                Alice tab in
                Alice tab invite\s
                Alice tab acceptally\s
                Alice tab setgroupcolor Delta RE
                """);
        // Only Bob and Carol, the players with no group, are offered for invite. Delta is offered
        // for acceptally because of its pending request, and RE completes to RED.
        has(out, "[Alice tab] info, invite\n", "[Alice tab] Bob, Carol\n", "[Alice tab] Delta\n", "[Alice tab] RED\n");
    }
}
