/*
 * Classifies message field types by their numeric codes. It names codes, checks that they are
 * valid, decides which conversions are allowed, and maps Java objects to codes. It also gives each
 * array's element type and each type's byte width. canConvertType uses getElementType to turn
 * array checks into element checks. type5to6 reverses the width-free codes of type6to5 by using a
 * field size. All methods are static and hold no state.
 */
package com.tibco.tibrv;

import java.net.InetAddress;
import java.util.Date;

class TibrvImplMsgUtil implements TibrvImplConst
{	
	/**
	 * Codes outside the table go to TibrvMsg.isUserType. For example, 130 becomes "USER_FIRST+2",
	 * and anything else becomes "INVALID".
	 */
	public static final String getTypeName(short type)
	{
		String str = null;
		switch(type) {
			case 0: str = "DEFAULT"; break;
			case 8: str = "STRING"; break;
			case 47: str = "XML"; break;
			case 1: str = "MSG"; break;
			case 7: str = "OPAQUE"; break;
			case 14: str = "I8"; break;
			case 15: str = "U8"; break;
			case 16: str = "I16"; break;
			case 17: str = "U16"; break;
			case 18: str = "I32"; break;
			case 19: str = "U32"; break;
			case 20: str = "I64"; break;
			case 21: str = "U64"; break;
			case 24: str = "F32"; break;
			case 25: str = "F64"; break;
			case 26: str = "IPPORT16"; break;
			case 27: str = "IPADDR32"; break;
			case 3: str = "DATETIME"; break;
			case 9: str = "BOOL"; break;
			case 34: str = "I8ARRAY"; break;
			case 35: str = "U8ARRAY"; break;
			case 36: str = "I16ARRAY"; break;
			case 37: str = "U16ARRAY"; break;
			case 38: str = "I32ARRAY"; break;
			case 39: str = "U32ARRAY"; break;
			case 40: str = "I64ARRAY"; break;
			case 41: str = "U64ARRAY"; break;
			case 44: str = "F32ARRAY"; break;
			case 45: str = "F64ARRAY"; break;
			case 48: str = "STRINGARRAY"; break;
			case 49: str = "MSGARRAY"; break;
			case 32: str = "ENCRYPTED"; break;
			default:
				if (TibrvMsg.isUserType(type)) {
					// user types start at 128
					str = "USER_FIRST+" + (type - 128);
				}
				else {
					str = "INVALID";
				}
		}
		return str;
	}
	
	/**
	 * Accepts exactly the codes that getTypeName names, plus user types. So a code passes here
	 * only when getTypeName would not return "INVALID", and both lists must change together.
	 */
	static final boolean isValidType(short type_)
	{
		boolean valid = false;
		switch(type_) {
			case 0:
			case 8:
			case 47:
			case 1:
			case 7:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 24:
			case 25:
			case 26:
			case 27:
			case 3:
			case 9:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 44:
			case 45:
			case 48:
			case 49:
			case 32: valid = true; break;
			default:
				if (TibrvMsg.isUserType(type_)) {
					valid = true;
				}
				else {
					valid = false;
				}
		}
		return valid;
	}
	
	/**
	 * Identity and a target of 0 always pass. Otherwise the source code picks a row of allowed
	 * targets. Sources with no case here, such as U16, U32, U64, the I8/U8/U16/U32/U64 arrays,
	 * ENCRYPTED and user types, reach default and yield false.
	 */
	static final boolean canConvertType(short fromType, short toType)
	{
		boolean canConv = false;
		if (fromType == toType || toType == 0) {
			canConv = true;
		}
		else switch (fromType) {
			case 0:
				canConv = false;
				break;
			case 1: // MSG
				canConv = (toType == 1);
				break;
			case 8: // STRING
				canConv = (toType == 8);
				break;
			case 47: // XML
				canConv = (toType == 47);
				break;
			case 3: // DATETIME
				canConv = (toType == 3);
				break;
			// STRINGARRAY and MSGARRAY sources may be read only as STRING, besides themselves and
			// 0.
			case 48: // STRINGARRAY
				canConv = (toType == 8);
				break;
			case 49: // MSGARRAY
				canConv = (toType == 8);
				break;
			// Compares element to element. For example, 38 to 40 becomes 18 to 20, which the I32
			// row allows, and OPAQUE to 35 recurses on 15 to 15. A non-array target has element
			// type 0 and is refused before the recursion.
			case 7:
			case 38:
			case 40:
			case 44:
			case 45:
			case 36:
			{
				// arrays convert by their element types
				short fromEltType = getElementType(fromType);
				short toEltType = getElementType(toType);
				canConv = (toEltType == 0)
					? false
					: canConvertType(fromEltType, toEltType);
				break;
			}
				
			// BOOL and the 8-bit integers reach every numeric type and BOOL, but no IP type. I16
			// adds IPPORT16, and I32 and I64 add both IP types.
			case 9: // BOOL
				switch(toType) {
					case 9:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 24:
					case 25:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			case 14: // I8
			case 15: // U8
				switch(toType) {
					case 9:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 24:
					case 25:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			case 16: // I16
				switch(toType) {
					case 9:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 24:
					case 25:
					case 26:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			case 18: // I32
				switch(toType) {
					case 9:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 24:
					case 25:
					case 26:
					case 27:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			case 20: // I64
				switch(toType) {
					case 9:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 24:
					case 25:
					case 26:
					case 27:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			// Floating values convert only between F32 and F64.
			case 24: // F32
			case 25: // F64
				switch(toType) {
					case 24:
					case 25:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			// IPPORT16 widens only into integers of 16 bits or more, and IPADDR32 only into those
			// of 32 bits or more.
			case 26: // IPPORT16
				switch(toType) {
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 26:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			case 27: // IPADDR32
				switch(toType) {
					case 18:
					case 19:
					case 20:
					case 21:
					case 27:
						canConv = true;
						break;
					default:
						canConv = false;
				};
				break;

			default:
				break;
		};
		return canConv;
	}

	/**
	 * OPAQUE counts as an array of U8. Any non-array code yields 0, which canConvertType refuses
	 * as a target.
	 */
	static final short getElementType(short arrayType)
	{
		short elementType;
		switch (arrayType) {
			case 34: elementType = 14; break;
			case 35: elementType = 15; break;
			case 36: elementType = 16; break;
			case 37: elementType = 17; break;
			case 38: elementType = 18; break;
			case 39: elementType = 19; break;
			case 40: elementType = 20; break;
			case 41: elementType = 21; break;
			case 44: elementType = 24; break;
			case 45: elementType = 25; break;
			case 48: elementType = 8; break;
			case 49: elementType = 1; break;
			case 7: elementType = 15; break;
			default: elementType = 0;
		}
		return elementType;
	}

	/**
	 * Tests the runtime class in this order and returns 0 for null or an unmatched class such as
	 * char[]. Date and TibrvDate both give DATETIME, and InetAddress and TibrvIPAddr both give
	 * IPADDR32. byte[] gives OPAQUE, not I8ARRAY.
	 */
	static final short getObjectType(Object data)
	{
		short type = 0;
		if (data != null) {
			if (data instanceof String) {
				type = 8;
			}
			else if (data instanceof TibrvMsg) {
				type = 1;
			}
			else if (data instanceof byte[]) {
				type = 7;
			}
			else if (data instanceof TibrvXml) {
				type = 47;
			}
			else if (data instanceof TibrvDate) {
				type = 3;
			}
			else if(data instanceof Date) {
				type = 3;
			}
			else if (data instanceof TibrvIPAddr) {
				type = 27;
			}
			else if (data instanceof InetAddress) {
				type = 27;
			}
			else if (data instanceof TibrvIPPort) {
				type = 26;
			}
			else if (data instanceof Boolean) {
				type = 9;
			}
			else if (data instanceof Byte) {
				type = 14;
			}
			else if (data instanceof Short) {
				type = 16;
			}
			else if (data instanceof Integer) {
				type = 18;
			}
			else if (data instanceof Long) {
				type = 20;
			}
			else if (data instanceof Float) {
				type = 24;
			}
			else if (data instanceof Double) {
				type = 25;
			}
			else if (data instanceof short[]) {
				type = 36; // only signed for java
			}
			else if (data instanceof int[]) {
				type = 38; // only signed for java
			}
			else if (data instanceof long[]) {
				type = 40; // only signed for java
			}
			else if (data instanceof float[]) {
				type = 44;
			}
			else if (data instanceof double[]) {
				type = 45;
			}
			else if (data instanceof String[]) {
				type = 48;
			}
			else if (data instanceof TibrvMsg[]) {
				type = 49;
			}
		}
		return type;
	}

	/**
	 * Signed integers collapse to 11, unsigned to 12, floats to 13 and IP types to 10, so the
	 * width is lost. Every other code, arrays included, comes back unchanged.
	 */
	static short type6to5(short type)
	{
		switch(type) {
			case 3: return type;
			case 8: return type;
			case 14: return 11;
			case 15: return 12;
			case 16: return 11;
			case 17: return 12;
			case 18: return 11;
			case 19: return 12;
			case 20: return 11;
			case 21: return 12;
			case 24: return 13;
			case 25: return 13;
			case 0: return type;
			case 1: return type;
			case 7: return type;
			case 26: return 10;
			case 27: return 10;
			case 9: return type;
			case 47: return type;
		}
		return type;
	}

	/**
	 * Picks the exact type from the field size in bytes. For example, 11 with 4 gives I32, 12 with
	 * 1 gives U8, and 10 with 2 gives IPPORT16, so type5to6(type6to5(16), 2) is 16. A size that
	 * matches no width throws INVALID_DATA, and other codes, 0 included, pass through.
	 */
	static short type5to6(short typeSDwire, int size) throws TibrvException
	{
		short type = 0;
		switch (typeSDwire) {
			case 11:
				if (size == 8) {
					type = 20;
				}
				else if (size == 4) {
					type = 18;
				}
				else if (size == 2) {
					type = 16;
				}
				else if (size == 1) {
					type = 14;
				}
				else {
					throw new TibrvException(
						"Wrong size of integer field",
						TibrvStatus.INVALID_DATA);
				}
				break;

			case 12:
				if (size == 8) {
					type = 21;
				}
				else if (size == 4) {
					type = 19;
				}
				else if (size == 2) {
					type = 17;
				}
				else if (size == 1) {
					type = 15;
				}
				else {
					throw new TibrvException(
						"Wrong size of unsigned integer field",
						TibrvStatus.INVALID_DATA);
				}
				break;

			case 13:
				if (size == 8) {
					type = 25;
				}
				else if (size == 4) {
					type = 24;
				}
				else {
					throw new TibrvException(
						"Wrong size of real field",
						TibrvStatus.INVALID_DATA);
				}
				break;

			case 10:
				if (size == 4) {
					type = 27;
				}
				else if (size == 2) {
					type = 26;
				}
				else {
					throw new TibrvException(
						"Wrong size of real field",
						TibrvStatus.INVALID_DATA);
				}
				break;

			default:
				type = typeSDwire; // may be 0
				break;
		}
		return type;
	}

	/**
	 * Gives the fixed width of a scalar or of one numeric-array element, with OPAQUE counted as 1
	 * and DATETIME as 8. STRING, MSG, XML, string and message arrays, ENCRYPTED and user types
	 * give 0.
	 */
	static int getTypeSize(short type)
	{
		int size = 0;
		switch (type) {
			case 3:
			case 20:
			case 21:
			case 25:
			case 40:
			case 41:
			case 45:	size = 8;
				break;
			case 9:
			case 14:
			case 15:
			case 34:
			case 35:
			case 7:	size = 1;
				break;
			case 16:
			case 17:
			case 36:
			case 37:
			case 26:	size = 2;
				break;
			case 18:
			case 19:
			case 24:
			case 38:
			case 39:
			case 44:
			case 27:	size = 4;
				break;
		}
		return size;
	}
};
