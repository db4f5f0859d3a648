/*
 * Loads level 2 in normal difficulty straight from its files and calls updateAI on single sprites
 * by hand, checking how pendingDamage, health and cooldown pass between the hero, the spikes and
 * an enemy. frameDelta sets how much time each update counts, so the cooldowns can be run out by
 * hand. The exit sprite is checked last.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Damage and cooldown between the hero, a hazard and an enemy, and the exit, on level 2 as the game loads it. */
public class EnemyRulesTest extends GameDriver {
	Enemy hero;

	@Before
	public void loadLevelTwo() throws Exception {
		// options[1] false is normal difficulty, which matches the "/m" object files.
		GameCanvas.options = new boolean[2];
		loadLevelFiles(2, "/m");
		hero = GameCanvas.hero;
		GameCanvas.frameDelta = 90;
	}

	@Test
	public void spikesHurtOnceThenTheHeroIsSafeUntilHisCooldownEnds() {
		// On the spikes the hero gets 1 pending damage; his next update takes it from 3 hearts to
		// 2, and the one after starts his 5000 cooldown.
		Enemy spikes = sprite(11);
		hero.position.copyFrom(spikes.position);
		spikes.updateAI();
		assertEquals(1, hero.pendingDamage);
		hero.updateAI();
		assertEquals(2, hero.health);
		hero.updateAI();
		assertEquals(5000, hero.cooldown);
		spikes.updateAI();
		assertEquals("no harm while the cooldown runs", 0, hero.pendingDamage);

		hero.setState((byte) 1);
		// A frameDelta of 5100 runs past the 5000 cooldown, so the spikes hurt again.
		GameCanvas.frameDelta = 5100;
		hero.updateAI();
		spikes.updateAI();
		assertEquals(1, hero.pendingDamage);
	}

	@Test
	public void heroBlowKillsAnEnemyOutsideItsCooldown() {
		Enemy foe = sprite(2);
		// the enemy acts only near the hero
		hero.position.setPosition(foe.position.x - 20, foe.position.y);
		foe.updateAI();
		hero.position.setPosition(foe.position.x - 20, foe.position.y - 2);
		// A foe cooldown of 1000 blocks the blow; state 9 and one advanced frame give the hero's
		// update its strike.
		foe.cooldown = 1000;
		hero.setState((byte) 9);
		GameCanvas.frameDelta = 300;
		hero.advanceFrame(false);
		hero.updateAI();
		assertEquals("no blow lands during the enemy's cooldown", 0, foe.pendingDamage);

		foe.cooldown = 0;
		hero.position.setPosition(foe.position.x - 20, foe.position.y - 2);
		hero.setState((byte) 9);
		hero.advanceFrame(false);
		hero.updateAI();
		assertEquals(hero.damage, foe.pendingDamage);
		GameCanvas.frameDelta = 600;
		// At 600 per frame, up to 50 updates let the foe finish dying to state -1, which adds 100
		// to the score.
		for (int i = 0; i < 50 && foe.state != -1; i++) {
			foe.advanceFrame(false);
			foe.updateAI();
		}
		assertEquals(-1, foe.state);
		assertEquals(100, GameCanvas.score);
	}

	@Test
	public void theExitOpensAtTheHeroAndIsGoneOnceOpen() {
		Enemy exit = GameCanvas.sprites[GameCanvas.sprites.length - 2];
		hero.position.copyFrom(exit.position);
		exit.updateAI();
		assertEquals(1, exit.state);
		// cycleDone 1 marks the opening as finished, so the next update removes the exit.
		exit.cycleDone = 1;
		exit.updateAI();
		assertEquals(-1, exit.state);
	}
}
