/*
 * Hooks the Forge capability-attach events for block entities and item stacks, handing
 * Fabric-owned objects to TransferBridge so Forge code sees their Fabric storages as capabilities.
 */
package io.github.jalberio.fabricated.forge.transfer;

import net.minecraftforge.event.AttachCapabilitiesEvent;

final class TransferEvents {
	private TransferEvents() {
	}

	static void attachLast() {
		// Very low priority, so other listeners attach their capabilities first.
		AttachCapabilitiesEvent.BlockEntities.BUS.addListener((byte) -127, event -> {
			FabricStorageProvider provider = TransferBridge.provider(event.getObject());

			if (provider == null) {
				return;
			}

			event.addCapability(TransferBridge.PROVIDER, provider);
			// Registered as an invalidation listener so the provider is invalidated together with
			// the block entity's other capabilities.
			event.addListener(provider::invalidate);
		});

		// Stacks of items from Fabric mods get Forge capabilities backed by their Fabric storages.
		AttachCapabilitiesEvent.ItemStacks.BUS.addListener((byte) -127, event -> {
			if (TransferBridge.isFabric(event.getObject())) {
				TransferBridge.attachToStack(event.getObject(), event::addCapability);
			}
		});
	}
}
