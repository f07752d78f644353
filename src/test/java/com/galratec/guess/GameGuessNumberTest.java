/*
 * Tests the scoring of GameGuessNumber against a fixed answer, what happens to a guess of the
 * wrong length, and the shape of a newly drawn answer.
 */
package com.galratec.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameGuessNumberTest {

	private GameGuessNumber gameWithAnswer1234() {
		GameGuessNumber game = new GameGuessNumber();
		game.setAnswer(new int[] {1, 2, 3, 4});
		return game;
	}

	@Test
	public void scoresExactAndMisplacedDigits() {
		GameGuessNumber game = gameWithAnswer1234();
		// Against 1234, the 1 is in place (1A), 3 and 2 are present but misplaced (2B), and 5 is
		// absent, which gives "1A2B".
		game.setUserInputNum("1325");
		game.checkUserInput();
		assertEquals("1A2B", game.getResultMsg());
		assertFalse(game.isWin());

		// Spaces between digits are accepted: "1 2 3 4" is scored as 1234, a full match, and it
		// wins.
		game.setUserInputNum("1 2 3 4");
		game.checkUserInput();
		assertEquals("4A0B", game.getResultMsg());
		assertTrue(game.isWin());
	}

	@Test
	public void guessOfAnotherLengthIsNotScoredAndKeepsTheOutcome() {
		GameGuessNumber game = gameWithAnswer1234();
		game.setUserInputNum("1234");
		game.checkUserInput();
		// A five-digit guess against a four-digit answer is not scored, so the message has no
		// "xAyB" form and the earlier win stands.
		game.setUserInputNum("12345");
		game.checkUserInput();
		assertNotEquals("5A0B", game.getResultMsg());
		assertFalse(game.getResultMsg().matches("\\d+A\\d+B"));
		assertTrue(game.isWin());
	}

	@Test
	public void newQuestionHasTheRuleLengthAndRange() {
		// The answer must have six digits, each from 0 to 4.
		GameGuessNumber game = new GameGuessNumber(2, 6);
		int[] answer = game.getAnswer();
		assertEquals(6, answer.length);
		for (int digit : answer) {
			assertTrue(digit >= 0 && digit <= 4);
		}
	}
}
