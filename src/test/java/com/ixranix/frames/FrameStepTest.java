package com.ixranix.frames;

import static org.junit.Assert.*;

import android.view.View;

import com.ixranix.frames.flowers1.R;

import org.junit.Test;

public class FrameStepTest extends AppTest
{
	@Test
	public void flowReachesShare() throws Exception
	{
		toShare();
		assertTrue(shown(R.id.b4));
		assertEquals(app.getString(R.string.tGuardar), toast());
	}
}
