package com.alnora.bwg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The README's start, on a fresh card: launcher, first-run release, splash tap, home screen and its menu. */
public class StartTest extends Start
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void freshCard()
	{
		System.setProperty("bwg.card", tmp.getRoot().getAbsolutePath());
	}
}
