package de.brilaro.android.filepicker;

import std.Err;
import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A DTO container is a wrapper for a DTO record with an associated optional error state. The factory methods
 * try to enforce, that we have a DTO with id or we just have an id and optionally an error.
 */
public class DTOContainer
{
	private final Optional<DTO> dto;
	private final Optional<Err> err;
	private final Id id;

	public static DTOContainer CreateOk(final DTO dto)
	{
		return new DTOContainer(dto);
	}

	public static DTOContainer CreateMissing(final Id id)
	{
		return new DTOContainer(id,Optional.none());
	}

	public static DTOContainer CreateMissing(final Id id, final Err err)
	{
		return new DTOContainer(id,Optional.some(err));
	}

	private DTOContainer(final DTO dto)
	{
		this.dto = Optional.some(dto);
		this.err = Optional.none();
		// A DTO without a DTId fails here, on the get of the Optional returned by dto.get.
		this.id = dto.get(DTId.class).get();
	}

	private DTOContainer(final Id id, final Optional<Err> err)
	{
		this.id = id;
		this.err = err;
		this.dto = Optional.none();
	}

	public Optional<DTO> getDto()
	{
		return dto;
	}

	public Optional<Err> getErr()
	{
		return err;
	}

	public Id getId()
	{
		return id;
	}

	@Override public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof DTOContainer))
		{
			return false;
		}

		final DTOContainer that = (DTOContainer) o;

		// Only the id is compared. The dto and err fields play no part.
		return id != null ? id.equals(that.id) : that.id == null;

	}

	@Override public int hashCode()
	{
		// equality is defined by the id only
		return id != null ? id.hashCode() : 0;
	}
}
