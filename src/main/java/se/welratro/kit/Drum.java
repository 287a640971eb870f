/*
 * Plain holder for one drum's name and five integer settings: each setter stores its value as
 * given, with no range check, and each getter returns it. A parser may therefore store any value
 * here, such as the negative pitch DKitParserTest expects.
 */
package se.welratro.kit;

/**
 * One drum of a kit in a .dkit file, with the values DKitParser reads for it.
 */
public class Drum {

	private String name;
	/**
	 * Derived by the parser from the drum's data rate, and it can be negative.
	 */
	private int pitch;
	private int attack;
	private int decay;
	private int volume;
	private int balance;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPitch() {
		return pitch;
	}

	public void setPitch(int pitch) {
		this.pitch = pitch;
	}

	public int getAttack() {
		return attack;
	}

	public void setAttack(int attack) {
		this.attack = attack;
	}

	public int getDecay() {
		return decay;
	}

	public void setDecay(int decay) {
		this.decay = decay;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

}
