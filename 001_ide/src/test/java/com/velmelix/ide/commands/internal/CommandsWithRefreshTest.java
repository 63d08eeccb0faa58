package com.velmelix.ide.commands.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CommandsWithRefreshTest {
	@Test
	void aFinishedCommandRefreshesEveryRegisteredView() {
		final AtomicInteger refreshed = new AtomicInteger();
		CommandsWithRefresh.addRefreshViewListener(refreshed::incrementAndGet);
		CommandsWithRefresh.addRefreshViewListener(refreshed::incrementAndGet);
		CommandsWithRefresh.refreshViews();
		assertEquals(2, refreshed.get());
	}
}
