package com.telmerex.web.jsp.tag;

/**
 * The tag helper which substitutes characters found in custom tags.
 *
 */
public class TagHelper
{
    /** Returns the attribute after decoding the characters defined by XML standard
     * 
     * @param attribute
     * @return decoded attribute
     */
    static public String decodeAttribute(String attribute)
	{
		// Only amp, lt, gt and numeric references are decoded; any other entity, such as &quot;,
		// is kept literally.
		StringBuilder result = new StringBuilder();
		
		for (int i = 0; i < attribute.length(); i++)
		{
			char character = attribute.charAt(i);
			
			if (character == '&')
			{
				// An '&' with no later ';' is kept as it is, and scanning goes on from the next
				// character.
				int encIndex = attribute.indexOf(';', i + 1);
				if (encIndex == -1)
				{
					result.append(character);
				}
				else
				{
					String entity = attribute.substring(i + 1, encIndex);
					StringBuilder decoded = new StringBuilder(1);
					if (entity.equals("amp"))
					{
						decoded.append('&');
					}
					else
						if (entity.equals("lt"))
						{
							decoded.append('<');
						}
						else
							if (entity.equals("gt"))
							{
								decoded.append('>');
							}
							else
								if (entity.charAt(0) == '#')
								{
									try
									{
										String digits = entity.substring(1);
										// "&#65;" and "&#x41;" both give 'A'.
										int code = (digits.startsWith("x") || digits.startsWith("X"))
											? Integer.parseInt(digits.substring(1), 16)
											: Integer.parseInt(digits);
										decoded.append((char)code);
									}
									catch (NumberFormatException e)
									{
										// We couldn't decode the entity, just append the literal
										decoded.append("&");
										decoded.append(entity);
										decoded.append(";");
									}
								}
								else
								{
									// We couldn't decode the entity, just append the literal
									decoded.append("&");
									decoded.append(entity);
									decoded.append(";");
								}
					result.append(decoded);
					// Resume at the ';'; the loop's i++ then moves past it.
					i = encIndex;
				}
			}
			else
			{
				result.append(character);
			}
		}
		return result.toString();
	}
}
