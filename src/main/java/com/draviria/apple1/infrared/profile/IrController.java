/*
 * Contract that pairs a code provider, which maps keys to codes, with a transmitter, which sends
 * them. In IrRemoteController, sendKey needs both while sendCode needs only a transmitter.
 * Registered callbacks are told when the code set changes.
 */
package com.draviria.apple1.infrared.profile;

import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.ir.transmitter.IrTransmitter;
import com.draviria.apple1.remote.IrKey;

/**
 * Defines the interface to infrared transmission.
 *
 */
public interface IrController {

	/**
	 * Returns the provider of infrared transmission codes
	 * used by this {@code IrController}.
	 * @return The code provider of this controller. May be
	 * null if no provider is set.
	 */
	public abstract IrCodeProvider getCodeProvider();

	/**
	 * Looks up the key's codes through the provider and transmits each one; IrRemoteController
	 * silently does nothing without a non-empty provider and a transmitter.
	 */
	public abstract void sendKey(IrKey key);

	/**
	 * Registers an onChanged listener; IrRemoteController ignores duplicates.
	 */
	public abstract void addCallback(IrCallback callback);

	/**
	 * Sets the provider of infrared transmission codes
	 * for this controller.
	 * @param codeProvider The provider to use for
	 * looking up IR codes. May be null to unset the
	 * provider.
	 */
	public abstract void setCodeProvider(IrCodeProvider codeProvider);

	/**
	 * Sets the infrared transmitter to use for
	 * transmission.
	 * @param irTransmitter The transmitter to use for
	 * IR communication. May be null to unset the device.
	 */
	public abstract void setActiveDevice(IrTransmitter irTransmitter);

	/**
	 * Transmits one ready-made code and bypasses the provider.
	 */
	public abstract void sendCode(IrCode code);

	/**
	 * Determines if this {@code IrController}
	 * supports the given {@link IrType}
	 * @param type The type being queried.
	 * @return {@code true} if this {@code IrController}
	 * can support communication with a device of the 
	 * given {@link IrType}, or {@code false} otherwise.
	 */
	public abstract boolean supportsType(IrType type);

	/**
	 * Resets and clears all IR device and code mappings.
	 */
	public abstract void reset();

	/**
	 * Unregisters a listener added with addCallback; an unknown listener is ignored.
	 */
	public abstract void removeCallback(IrCallback callback);

	/**
	 * Returns {@code true} if this {@link IrController}
	 * has a local infrared transmitter, and
	 * {@code false} otherwise.
	 */
	public abstract boolean hasLocalDevice();

	/**
	 * Returns the type of the infrared transmitter
	 * associated with this controller.
	 * @return {@link IrType}, or {@code null} if no
	 * type is defined.
	 */
	public abstract IrType getIrType();

	/**
	 * Returns {@code true} if an {@link IrTransmitter} is configured for transmission, or
	 * {@code false} otherwise.
	 */
	public abstract boolean isReady();

	/**
	 * Returns {@code true} if the {@link IrController} 
	 * is configured for IR transmission and
	 * {@code false} otherwise.
	 */
	public abstract boolean isEnabled();

	/**
	 * Waits until the external infrared transmitter, if one is set, is ready.
	 */
	public abstract void awaitReady();

	/**
	 * True when a provider is set and holds codes, which is the precondition sendKey checks.
	 */
	public abstract boolean isProviderReady();

	/**
	 * Drops the external transmitter; in IrRemoteController the built-in one stays, so sending
	 * falls back to it.
	 */
	public abstract void disconnect();

}
