/*
 * Maps free-text motivation labels to fifteen constants and supplies each constant's long
 * description and reference link. fromLabel reads only the first space-separated word of a label
 * and falls back to NONE for anything it doesn't recognise. getDescription and getUrl each switch
 * on the constant and return a fixed string. The descriptions name their opposites in pairs, so
 * the fourteen named constants form seven opposite pairs and NONE stands apart. The methods share
 * no state, and every result is constant text chosen by a switch.
 */
package app.model;

public enum MotivationType {
	/**
	 * NONE is first, with ordinal 0. It is the fallback for every unrecognised label, and it is
	 * the only constant without its own description or its own link.
	 */
	NONE, Materialistic, Offbeat, Thinking, Interpersonal, Vital, Easygoing, Sectarian, Ascetic, Conventional, Haphazard, Withholding, Depressive, Rigid, Globalistic;
	/**
	 * Takes the first word of the label and matches it exactly against the constant names. For
	 * example, "Vital (score 72)" splits to "Vital" and returns Vital, while "vital" or "Vitality"
	 * falls to the default and returns NONE. The result is never null, but a null label throws
	 * NullPointerException at the split before any fallback applies.
	 */
	public static MotivationType fromLabel(String motivation) {
		// split treats its argument as a regex, and a lone space splits on each single space. So "
		// Vital" yields an empty first token and returns NONE, and "" yields the single token ""
		// and returns NONE. A label made only of spaces splits to an empty array, and indexing [0]
		// then throws ArrayIndexOutOfBoundsException.
		String m = motivation.split(" ")[0];
		// A switch on a String compares with equals, so the order of the cases has no effect on
		// the result.
		switch (m) {
		case "Materialistic": return MotivationType.Materialistic;
		case "Offbeat": return MotivationType.Offbeat;
		case "Thinking": return MotivationType.Thinking;
		case "Interpersonal": return MotivationType.Interpersonal;
		case "Vital": return MotivationType.Vital;
		case "Easygoing": return MotivationType.Easygoing;
		case "Sectarian": return MotivationType.Sectarian;
		case "Ascetic": return MotivationType.Ascetic;
		case "Conventional": return MotivationType.Conventional;
		case "Haphazard": return MotivationType.Haphazard;
		case "Withholding": return MotivationType.Withholding;
		case "Depressive": return MotivationType.Depressive;
		case "Rigid": return MotivationType.Rigid;
		case "Globalistic": return MotivationType.Globalistic;
		// The placeholder spellings NONE, N/A, -- and the empty first token all map to NONE, the
		// same result the default gives.
		case "NONE": return MotivationType.NONE;
		case "N/A": return MotivationType.NONE;
		case "--": return MotivationType.NONE;
		case "": return MotivationType.NONE;
		// Any other word lands here, including lower-case, plural or misspelled forms of a
		// constant name.
		default: return MotivationType.NONE;
		}
	};
	
	/**
	 * Returns fixed text whose first line starts with "Motivation:" and whose second line starts
	 * with "Opposite:" and names the paired constant; the rest is prose. The parts are joined by
	 * \n, so a caller can split on \n to separate the two header lines from the prose. NONE has no
	 * case and returns "N/A", which fromLabel maps back to NONE.
	 */
	public String getDescription() {
		switch (this) {
		// Cases run in alphabetical order rather than declaration order. Opposites are symmetric:
		// Ascetic names Materialistic and Materialistic names Ascetic, and likewise Conventional
		// and Offbeat, Depressive and Vital, Easygoing and Rigid, Globalistic and Sectarian,
		// Haphazard and Thinking, Interpersonal and Withholding. Editing one side's Opposite line
		// without its partner breaks that symmetry.
		case Ascetic: return "Motivation: To shun the external.\nOpposite: Materialistic\nThe Ascetic shuns the material world, external ideals, public opinion, and the need to find validation in their social rank/status, physical beauty. They could thus be considered internally narcissistic, only caring about what they think is valuable. They tend to want to live apart from society, outside of it, in the metaphorical or actual wilderness. Ascetics, more free of social preoccupations, can be better able to focus more on whatever their internal interests might be but their social isolation can impair their cognitive capacity, greatly limiting the universe of ideas they are exposed to. Also, since they are less connected to others and/or less able to connect to others, attract others, their ideas/work may never reach others / the world. This is why an Ascetic and a Materialist pair can work very well together.";
		case Conventional: return "Motivation: To follow, be true to convention/tradition.\nOpposite: Offbeat\nThe Conventional is more likely to fear change and sometimes even desires an older more simple existence. The Amish are an example of a culture of Conventionals. Orthodox versions of any religious or cultural group are another example. Someone who celebrates Christmas or any other cultural holiday is a more mainstream example of this mindset. Some conventions have their place and you can't constantly reinvent better ways to do things at every moment, but to err on the side of the conventional is inherently stagnant if not regressive. There is so much that hasn't been figured out, perfected, etc. that to be too conventional is to be against improvement, progress, a better life and a better world.";
		case Depressive: return "Motivation: To return to an inorganic state.\nOpposite: Vital\nDepressed types hate who they are while also reporting that they don't even know who they are, they lack motivation, feel they have no control over life, think most people are better than them, feel unable to change their circumstances, feel broken, don't like most people, feel that being optimistic leads to disappointment, are self destructive, and have a defeatist outlook on life. The best solution for the Depressive is to become aware of their unhealthy attachment issues, mindset, and/or trauma history and to give up on the need for an idealized parent/savior/love-interest/external-source for motivation, to look to themselves for support and healing.";
		case Easygoing: return "Motivation: To maintain peace, relax.\nOpposite: Rigid\nEasygoing types prefer a stress free existence, keeps emotions in check and tailors their environment and life's path to make that easier. Some people are really good at relaxing, really enjoy it, and some people are horrible at it, don't see the point. While you can certainly over relax, relaxation is an essential part of being a healthy human being as it enables the body to repair itself and it's important to learn to relax as much as you need to (but no more). People that don't know how to relax are more likely to experience stress related health consequences.";
		case Globalistic: return "Motivation: To embrace/welcome those that are different.\nOpposite: Sectarian\nGlobalistic does not prioritize the welfare of their people/kind/culture over people who are different. They are more likely to be politically liberal, unlikely to be xenophobic, and more likely to support a higher minimum wage. Globalistic tends to treat everyone the same and enjoys the benefits of working together with others.";
		case Haphazard: return "Motivation: To follow gut/instinct.\nOpposite: Thinking\nThe Haphazard shuns or finds it difficult to be structured and orderly, to make and follow long term plans. Consequently, they tend to live a more unplanned, meandering life, relying more on chance. An extreme Haphazard preference of inability to focus, failure to plan, develop ability/skill, can become disabling as an adult. They are more likely to be artistic, but substantive artistic achievement can be difficult if they don't plan.";
		case Interpersonal: return "Motivation: To be of service to others.\nOpposite: Withholding\nInterpersonal types care more about others than themselves and would rather hurt themselves than hurt another person. They don't help others to get something back, they help others because they are more wired to the needs/feelings/happiness of others than their own. They feel the hunger, pain, happiness in someone else more than in themselves. A lot of good can come out of this orientation. It is the basis for a lot of the charitable and humanitarian causes which make the world a more hospitable place. However, there is also a negative to this orientation. A society of selfless people can be prime fuel for selfish people to take advantage of. Furthermore, you can unwisely avoid developing your own life by being overly devoted to the lives of others. The healthy version of this behavior is about doing things that actually help others not simply doing whatever others want.";
		case Materialistic: return "Motivation: To appear better than others.\nOpposite: Ascetic\nThe Materialist is oriented towards wanting to be attractive and impressive to others. Fancy cars and houses are used to advertise to other people how valuable and desirable they are. A less healthy Materialist might pursue a particular career because of it's prestige in the eyes of others more than because they have authentic internal interest in that career. They are more likely to borrow their taste from the desires of others so they are keen on following the latest trends and fashions. Healthy Materialists can use their superior desirability for the good of the world much like attractive actors and actresses often serve as ambassadors for non profits. While certainly unhealthy Materialists can desire that no one is more attractive than them, the reality is everyone in theory can be more physically attractive. And authentic physical attractiveness reflects better physical health so this is certainly something worthwhile for everyone to aspire to.";
		case Offbeat: return "Motivation: To find new ways to do things.\nOpposite: Conventional\nThe Offbeat mindset seeks to live on the vanguard of existence, to step into the unknown. There are dangers to this approach, astronauts die, inventors explode themselves in their labs, revolutionaries are killed, athletes die from over-training, but there are clearly also rewards. What is the point of living a life that has already been lived before is the ethos of the Offbeat individual, to sacrifice who you were, are, to become something new, different. The chase of the new, innovation, invention, is the driving force of human evolution.";
		case Rigid: return "Motivation: To maintain vigilance, high alert.\nOpposite: Easygoing\nRigid types have low capacity and preference in regards to relaxation. They are horrible at it, don't see the point. Many don't have a tranquil nature, easily agitated, has no chill, and tense. While many can certainly over relax, relaxation is an essential part of being a healthy human being as it enables the body to repair itself and it's important to learn to relax as much as you need to (but no more). People that don't know how to relax are more likely to experience stress related health consequences.";
		case Sectarian: return "Motivation: To prioritize the interests of one's affiliated group.\nOpposite: Globalistic\nSectarian types prioritize the welfare of their people/kind/culture or over others. They are prone to think their culture is better than other cultures, can be insensitive to minority groups, and be resistant to things changing from how they used to be in the past. In primitive times when humans lived in disconnected tribes it made evolutionary sense to put your tribe above of outsiders. But now as humans live more interconnected with everyone on the planet, and there are far more of us, the benefits and consequences of not working together are more serious.";
		case Thinking: return "Motivation: To make sense of things logically.\nOpposite: Haphazard\nThinker needs a more rational understanding so they can achieve reliable results in life. This mentality is the foundation of science and has resulted in a much greater understanding of the world, and a vast number of improvements to the world. The only problem with this orientation is getting too stuck in a particular plan, not being open to updating, changing one's life plan based on poor results and/or new information. There is so much yet that we do not know and new information can change what we know as true. A problem with Thinkers is analysis paralysis or simply over-analysis delays where the Thinker spends more time on a decision than the information available on that decision justifies.";
		case Vital: return "Motivation: To be alive.\nOpposite: Depressive\nVital types self report as liking who they are, enjoying life, being optimistic, having a strong will to live, and being self motivated. A lot of Vital types had/have the fortune of good genes and/or parents which gave them a lot of healthy life momentum/modeling/skills. They may or may not sustain that momentum/modeling/skills, but their lack of unhealthy attachment issues and/or trauma makes it less likely for them to fall into self destructiveness. Vital types often believe every problem that occurs in life is a chance to choose to overcome another hurdle, to be resilient, to act/be alive.";
		case Withholding: return "Motivation: To look out for oneself.\nOpposite: Interpersonal\nWithholding type is looking out for their own interests a little more than other people's. If Withholding types are not hiding who they are they kind of stand out since they are so much more disagreeable/unaccommodating/selfish than most people. Withholding types like to claim everyone is selfish as they can't imagine anyone not having their selfish orientation. An extreme Withholding preference is one who lacks empathy towards others, which means they are ignorant or inconsiderate of the pain of others. The wise approach is to look out for your interests and the interests of the world (as you can't survive without a world to live in).";
		// Reached only by NONE, since each of the other fourteen constants has its own case above.
		default: return "N/A";
		}
	}
	
	/**
	 * Returns a fixed link per constant. Page names are lower-case, and for Materialistic,
	 * Interpersonal, Vital, Ascetic, Haphazard and Globalistic they differ from the constant name.
	 * The link therefore can't be built from name(), and each mapping has to be kept by hand when
	 * constants are added or renamed.
	 */
	public String getUrl() {
		switch (this) {
		// Cases follow declaration order, leaving out NONE.
		case Materialistic: return "https://similarminds.com/motiv/materialist.html";
		case Offbeat: return "https://similarminds.com/motiv/offbeat.html";
		case Thinking: return "https://similarminds.com/motiv/thinking.html";
		case Interpersonal: return "https://similarminds.com/motiv/intimate.html";
		case Vital: return "https://similarminds.com/motiv/vitality.html";
		case Easygoing: return "https://similarminds.com/motiv/easygoing.html";
		case Sectarian: return "https://similarminds.com/motiv/sectarian.html";
		case Ascetic: return "https://similarminds.com/motiv/subjectivist.html";
		case Conventional: return "https://similarminds.com/motiv/conventional.html";
		case Haphazard: return "https://similarminds.com/motiv/emotional.html";
		case Withholding: return "https://similarminds.com/motiv/withholding.html";
		case Depressive: return "https://similarminds.com/motiv/depressive.html";
		case Rigid: return "https://similarminds.com/motiv/rigid.html";
		case Globalistic: return "https://similarminds.com/motiv/globalist.html";
		// Reached only by NONE, which gets the site root instead of a specific page.
		default: return "https://similarminds.com";
		}
	}

}
