/*
 * STAND-IN, part of the replacement leasing back end (see LeasingBackend): one method per requestType of the
 * kiosk's web service, reading form fields and writing the XML reply in the element order the kiosk's SAX
 * parsers need, plus the card-payment pages (card-processor stand-in) and the lease renderer stand-in
 * (solid placeholder pages, signing spots placed from the household).
 */
package leasingbackend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

import leasingbackend.Store.Account;
import leasingbackend.Store.CardPayment;
import leasingbackend.Store.Fee;
import leasingbackend.Store.Household;
import leasingbackend.Store.Payment;
import leasingbackend.Store.Person;
import leasingbackend.Store.Price;

final class Calls
{
	/** A refused request: ErrorCode as WebServiceUtil.getErrorCode maps it, and the message shown. */
	static final class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int mCode;

		Fail(int code, String message)
		{
			super(message);
			mCode = code;
		}
	}

	static final int LOGIN = 100, APPLICATION = 200, VALIDATION = 400, INVALID_PARAMETER = 500;

	/** Application fields under the kiosk's form-field names; the reply element is the name capitalised. */
	static final String[] APPLICATION_FIELDS = { "firstName", "lastName", "phone", "email", "addressLine1", "addressLine2",
			"city", "state", "zipCode", "residencyFrom", "monthlyRent", "reasonForMoving", "employerName",
			"employerAddressLine1", "employerAddressLine2", "employerCity", "employerState", "employerZipCode",
			"employerPhone", "jobTitle", "employerStartDate", "monthlyIncome", "additionalIncome",
			"additionalIncomeSource", "dateOfBirth", "maidenName", "ssn", "driversLicenseNumber", "driversLicenseState",
			"emergencyContactName", "emergencyContactRelationship", "emergencyContactPhone",
			"emergencyContactAddressLine1", "emergencyContactAddressLine2", "emergencyContactCity",
			"emergencyContactState", "emergencyContactZipCode" };
	static final String[] PET_FIELDS = { "petType", "weight", "age", "color", "name" };
	static final String[] VEHICLE_FIELDS = { "make", "model", "year", "color", "licenseNumber", "licenseState" };
	static final DateTimeFormatter IN_DATE = DateTimeFormatter.ofPattern("M-d-yyyy", Locale.US);
	static final DateTimeFormatter OUT_DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
	static final DateTimeFormatter OUT_DATE_TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

	private final Store mStore;
	private final String mBaseUrl;
	private int mErrorCount;

	Calls(Store store, String baseUrl)
	{
		mStore = store;
		mBaseUrl = baseUrl;
	}

	/** Answers one web-service request with the whole XML reply, always ending in the error block. */
	synchronized String answer(Map<String, String> p)
	{
		Xml x = new Xml();
		int code = 0;
		String message = "", logId = "";
		try
		{
			String type = s(p, "requestType");
			if (!type.equals("Ping"))
			{
				checkLogins(p, type);
			}
			call(type, p, x);
		}
		catch (RuntimeException e)
		{
			x = new Xml();
			code = e instanceof Fail ? ((Fail) e).mCode : APPLICATION;
			message = e instanceof Fail ? e.getMessage() : e.toString();
			logId = "E-" + (++mErrorCount);
		}
		x.e("ErrorCode", code).e("ErrorMessage", message).e("ErrorLogId", logId);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response>" + x + "</Response>\n";
	}

	private void checkLogins(Map<String, String> p, String type)
	{
		Element login = mStore.first("interfaceLogin"), database = mStore.first("database");
		if (!s(p, "interfaceUsername").equalsIgnoreCase(login.getAttribute("user"))
				|| !s(p, "interfacePassword").equals(login.getAttribute("password")))
		{
			throw new Fail(LOGIN, "Invalid interface username or password.");
		}
		if (!s(p, "server").equalsIgnoreCase(database.getAttribute("server"))
				|| !s(p, "database").equalsIgnoreCase(database.getAttribute("name"))
				|| !s(p, "databasePlatform").equalsIgnoreCase(database.getAttribute("platform")))
		{
			throw new Fail(INVALID_PARAMETER, "Unknown database '" + s(p, "database") + "' on server '" + s(p, "server") + "'.");
		}
		if (s(p, "guestEmail").length() > 0 && s(p, "guestPassword").length() > 0) // a walk-in (guest card) has no password
		{
			account(s(p, "guestEmail"), s(p, "guestPassword"));
		}
		if (s(p, "propertyCode").length() > 0)
		{
			property(p);
		}
	}

	private void call(String type, Map<String, String> p, Xml x)
	{
		switch (type)
		{
		case "Ping": return;
		case "InterfaceLogin":
			x.o("InterfaceUser").e("InterfaceUserId", mStore.first("interfaceLogin").getAttribute("id"))
					.e("Code", mStore.first("interfaceLogin").getAttribute("code")).c();
			x.o("SupportedVersions").e("Version", "1.0.0").c();
			return;
		case "PropertyList":
			x.o("Properties");
			for (Element property : Store.kids(mStore.mRoot, "property"))
			{
				address(x.o("Property"), property).c();
			}
			x.c();
			return;
		case "PropertyInfo": propertyInfo(property(p), x); return;
		case "GuestLogin": guestLogin(account(s(p, "guestEmail"), s(p, "guestPassword")), x); return;
		case "ProspectInfo": prospectInfo(person(p), x); return;
		case "Register": register(p, x); return;
		case "GetSecurityQuestion":
			x.e("SecurityQuestion", accountByEmail(s(p, "email")).mQuestion);
			return;
		case "VerifySecurityQuestion": verifySecurityQuestion(p); return;
		case "GuestCardInfo": guestCardInfo(person(p).mHousehold, x); return;
		case "ApplicationInfo": applicationInfo(person(p), x); return;
		case "RentableItemTypeList": rentableItemTypes(property(p), x); return;
		case "UnitAvailability": unitAvailability(property(p), s(p, "unitCode"), x); return;
		case "UnitPricing": unitPricing(property(p), unit(property(p), s(p, "unitCode")), x); return;
		case "SaveGuestCardApplication": x.e("ProspectCode", saveGuestCard(p).mMain.mCode); return;
		case "ApplicationFeeList": applicationFees(person(p).mHousehold, x); return;
		case "ApplicantScreening": applicantScreening(person(p).mHousehold, x); return;
		case "SaveBankPaymentInfo": saveBankPayment(person(p).mHousehold, p); return;
		case "CreditCardPaymentService": creditCardPaymentService(person(p).mHousehold, x); return;
		case "CreditCardPaymentResponse": creditCardPaymentResponse(s(p, "responseMessage")); return;
		case "LeaseDocImageList": leaseDocImages(person(p).mHousehold, x); return;
		case "LeaseDocSignatureTokenList": signatureTokens(person(p).mHousehold, x); return;
		case "LeaseDocSignature":
			x.e("SignatureData", person(p).mSignature).e("InitialsData", person(p).mInitials);
			return;
		case "SaveLeaseDocSignature": saveSignature(person(p), p); return;
		case "SaveLeaseDoc": saveLeaseDoc(person(p)); return;
		default: throw new Fail(INVALID_PARAMETER, "Unknown requestType '" + type + "'.");
		}
	}

	// ---- lookups ----

	static String s(Map<String, String> p, String name)
	{
		return p.getOrDefault(name, "");
	}

	private static String need(Map<String, String> p, String name)
	{
		if (s(p, name).isEmpty())
		{
			throw new Fail(VALIDATION, "The field '" + name + "' is required.");
		}
		return s(p, name);
	}

	private Element property(Map<String, String> p)
	{
		Element property = mStore.property(need(p, "propertyCode"));
		if (property == null)
		{
			throw new Fail(INVALID_PARAMETER, "Unknown property code '" + s(p, "propertyCode") + "'.");
		}
		return property;
	}

	private static Element unit(Element property, String code)
	{
		Element unit = Store.find(property, "unit", code);
		if (unit == null)
		{
			throw new Fail(INVALID_PARAMETER, "Unknown unit '" + code + "'.");
		}
		return unit;
	}

	private Person person(Map<String, String> p)
	{
		Person person = mStore.mPeople.get(need(p, "prospectCode").toLowerCase(Locale.US));
		if (person == null)
		{
			throw new Fail(INVALID_PARAMETER, "Unknown prospect code '" + s(p, "prospectCode") + "'.");
		}
		return person;
	}

	private Account accountByEmail(String email)
	{
		Account account = mStore.mAccounts.get(email.toLowerCase(Locale.US));
		if (account == null)
		{
			throw new Fail(INVALID_PARAMETER, "No guest account uses the e-mail '" + email + "'.");
		}
		return account;
	}

	private Account account(String email, String password)
	{
		Account account = mStore.mAccounts.get(email.toLowerCase(Locale.US));
		if (account == null || !account.mPassword.equals(password))
		{
			throw new Fail(LOGIN, "Invalid e-mail or password.");
		}
		return account;
	}

	// ---- property and units ----

	private static Xml address(Xml x, Element property)
	{
		x.e("Hmy", property.getAttribute("hmy")).e("Code", property.getAttribute("code")).e("Name", property.getAttribute("name"));
		for (String field : new String[] { "AddressLine1", "AddressLine2", "City", "State", "ZipCode" })
		{
			x.e(field, property.getAttribute(Character.toLowerCase(field.charAt(0)) + field.substring(1)));
		}
		return x;
	}

	private void propertyInfo(Element property, Xml x)
	{
		address(x.o("Property"), property).e("LeaseTermMin", property.getAttribute("leaseTermMin"))
				.e("LeaseTermNormal", property.getAttribute("leaseTermNormal")).e("Description", property.getAttribute("description"))
				.e("HomepageURL", mBaseUrl + "/").e("BrochureURL", mBaseUrl + "/brochure").e("MapURL", mBaseUrl + "/map")
				.e("SiteMapImageURL", image(Store.kids(property, "sitemap").get(0)));
		images(x, property);
		x.o("Agents");
		for (Element agent : Store.kids(property, "agent"))
		{
			x.e("Agent", agent.getTextContent());
		}
		x.c().o("Sources");
		for (Element source : Store.kids(property, "source"))
		{
			x.e("Source", source.getTextContent());
		}
		x.c();
		amenities(x, property).c();
	}

	private String image(Element image)
	{
		return mBaseUrl + "/images/" + image.getAttribute("name") + ".png";
	}

	private Xml images(Xml x, Element owner)
	{
		x.o("Images");
		for (Element image : Store.kids(owner, "image"))
		{
			x.o("Image").e("ImageURL", image(image)).e("ImageData", "").c();
		}
		return x.c();
	}

	private static Xml amenities(Xml x, Element owner)
	{
		x.o("Amenities");
		for (Element amenity : Store.kids(owner, "amenity"))
		{
			x.e("Amenity", amenity.getTextContent());
		}
		return x.c();
	}

	private void unitAvailability(Element property, String unitCode, Xml x)
	{
		x.o("UnitTypes");
		for (Element type : Store.kids(property, "unitType"))
		{
			x.o("UnitType").e("Code", type.getAttribute("code")).e("Name", type.getAttribute("name"))
					.e("Bedrooms", type.getAttribute("bedrooms")).e("Bathrooms", type.getAttribute("bathrooms")).o("UnitTypeConcessions");
			for (Element concession : Store.kids(type, "concession"))
			{
				x.o("UnitTypeConcession").e("Description", concession.getAttribute("description"))
						.e("Value", money(Store.num(concession, "value"))).e("Term", concession.getAttribute("term")).c();
			}
			x.c().c();
		}
		x.c().o("Units");
		for (Element unit : Store.kids(property, "unit"))
		{
			Household leasedTo = leasedTo(unit.getAttribute("code"));
			if (leasedTo != null && !unit.getAttribute("code").equalsIgnoreCase(unitCode))
			{
				continue; // leased through the kiosk to someone else: no longer offered
			}
			Element type = Store.find(property, "unitType", unit.getAttribute("unitType"));
			double min = Double.MAX_VALUE, max = 0;
			for (Price price : mStore.prices(property, unit))
			{
				min = Math.min(min, price.mRent);
				max = Math.max(max, price.mRent);
			}
			x.o("Unit").e("Code", unit.getAttribute("code")).e("UnitTypeCode", unit.getAttribute("unitType"))
					.e("Bedrooms", type.getAttribute("bedrooms")).e("Bathrooms", type.getAttribute("bathrooms"))
					.e("SquareFeetMin", unit.getAttribute("sqftMin")).e("SquareFeetMax", unit.getAttribute("sqftMax"))
					.e("MarketRent", money(Store.num(unit, "marketRent"))).e("OccupancyStatus", unit.getAttribute("occupancy"))
					.e("LeasedStatus", leasedTo != null ? "Leased" : unit.getAttribute("leased"))
					.e("EffectiveRentMin", money(min)).e("EffectiveRentMax", money(max))
					.e("Deposit", money(Store.num(unit, "deposit"))).e("VacateDate", mStore.day(unit, "vacateDay").format(OUT_DATE))
					.e("VacancyClass", unit.getAttribute("vacancyClass")).e("MadeReadyDate", mStore.day(unit, "readyDay").format(OUT_DATE))
					.e("IsWaitList", unit.getAttribute("waitList")).e("OriginX", unit.getAttribute("x")).e("OriginY", unit.getAttribute("y"));
			images(amenities(x, unit), unit).c();
		}
		x.c();
	}

	private Household leasedTo(String unitCode)
	{
		for (Person person : mStore.mPeople.values())
		{
			if (person.mHousehold.mMain == person && person.mHousehold.mLeaseSaved && person.mHousehold.mUnitCode.equalsIgnoreCase(unitCode))
			{
				return person.mHousehold;
			}
		}
		return null;
	}

	private void unitPricing(Element property, Element unit, Xml x)
	{
		x.o("UnitPricingMatrix");
		for (Price price : mStore.prices(property, unit))
		{
			x.o("UnitPricing").e("LeaseTerm", price.mTerm).e("StartDate", price.mStart.format(OUT_DATE))
					.e("EndDate", price.mEnd.format(OUT_DATE)).e("Rent", money(price.mRent)).c();
		}
		x.c();
	}

	private void rentableItemTypes(Element property, Xml x)
	{
		x.o("RentableItemTypes");
		for (Element type : Store.kids(property, "itemType"))
		{
			x.o("RentableItemType").e("Code", type.getAttribute("code")).e("Description", type.getAttribute("description"))
					.e("Rent", money(Store.num(type, "rent"))).e("IsServiceCharge", type.getAttribute("serviceCharge")).o("RentableItems");
			for (Element item : Store.kids(type, "item"))
			{
				Household holder = itemHolder(item.getAttribute("code"), null);
				x.o("RentableItem").e("Code", item.getAttribute("code")).e("Description", item.getAttribute("description"))
						.e("Rent", money(Store.num(item, "rent")))
						.e("ReservedUntil", holder == null ? "" : reservedUntil(holder).format(OUT_DATE))
						.e("ReservedForProspect", holder == null ? "" : holder.mMain.mCode).c();
			}
			x.c().c();
		}
		x.c();
	}

	/** The household (other than except) whose guest card holds the item: it is reserved until their move-in. */
	private Household itemHolder(String itemCode, Household except)
	{
		for (Person person : mStore.mPeople.values())
		{
			Household household = person.mHousehold;
			if (household.mMain == person && household != except && !reservedUntil(household).isBefore(mStore.mToday))
			{
				for (List<String> items : household.mItems.values())
				{
					if (items.contains(itemCode))
					{
						return household;
					}
				}
			}
		}
		return null;
	}

	private LocalDate reservedUntil(Household household)
	{
		return household.mMoveIn != null ? household.mMoveIn : mStore.mToday.plusDays(7);
	}

	// ---- guest accounts ----

	private void guestLogin(Account account, Xml x)
	{
		Person person = account.mPerson;
		x.o("GuestUser").e("GuestUserId", account.mId).e("FirstName", person.f("firstName")).e("LastName", person.f("lastName"))
				.e("Phone", person.f("phone")).e("Email", account.mEmail).e("PropertyCode", person.mPropertyCode)
				.e("ProspectCode", person.mCode).c();
		x.o("SupportedVersions").e("Version", "1.0.0").c();
	}

	private void prospectInfo(Person person, Xml x)
	{
		x.o("Prospect").e("ProspectCode", person.mCode).e("FirstName", person.f("firstName")).e("LastName", person.f("lastName"))
				.e("Phone", person.f("phone")).e("Email", person.f("email")).e("PropertyCode", person.mPropertyCode)
				.e("GuestUserId", person.mAccount == null ? 0 : person.mAccount.mId)
				.e("GuestEmail", person.mAccount == null ? "" : person.mAccount.mEmail).c();
	}

	private void register(Map<String, String> p, Xml x)
	{
		for (String field : new String[] { "firstName", "lastName", "email", "password", "securityQuestion", "securityAnswer" })
		{
			need(p, field);
		}
		if (mStore.mAccounts.containsKey(s(p, "email").toLowerCase(Locale.US)))
		{
			throw new Fail(VALIDATION, "A guest account with the e-mail '" + s(p, "email") + "' already exists.");
		}
		Person person;
		if (s(p, "prospectCode").isEmpty())
		{
			String propertyCode = s(p, "propertyCode").isEmpty() ? mStore.first("property").getAttribute("code") : s(p, "propertyCode");
			person = mStore.newProspect(propertyCode);
		}
		else if ((person = person(p)).mAccount != null)
		{
			throw new Fail(VALIDATION, "This prospect already has a guest account.");
		}
		for (String field : new String[] { "firstName", "lastName", "phone", "email" })
		{
			person.mFields.put(field, s(p, field));
		}
		Account account = mStore.newAccount(person, s(p, "email"), s(p, "password"), s(p, "securityQuestion"), s(p, "securityAnswer"));
		x.o("GuestUser").e("Hmy", account.mId).e("PropertyCode", person.mPropertyCode).e("ProspectCode", person.mCode).c();
		x.o("SupportedVersions").e("Version", "1.0.0").c();
	}

	/** Checks the answer for the account of the e-mail sent; a right answer records the password-reset mail. */
	private void verifySecurityQuestion(Map<String, String> p)
	{
		Account account = accountByEmail(need(p, "email"));
		if (!account.mAnswer.trim().equalsIgnoreCase(s(p, "securityAnswer")))
		{
			throw new Fail(VALIDATION, "The answer to the security question is not correct.");
		}
		mStore.mail(account.mEmail, "Reset your password", "Hello " + account.mPerson.name()
				+ ",\nopen " + mBaseUrl + "/reset?account=" + account.mId + " to choose a new password for the leasing kiosk.");
	}

	// ---- guest card and application ----

	private void guestCardInfo(Household card, Xml x)
	{
		Element unit = Store.find(mStore.property(card.mMain.mPropertyCode), "unit", card.mUnitCode);
		x.o("GuestCard").e("PropertyCode", card.mMain.mPropertyCode).e("SelectedUnitCode", card.mUnitCode)
				.e("DesiredBedrooms", unit == null ? "0" : Store.find(mStore.property(card.mMain.mPropertyCode), "unitType",
						unit.getAttribute("unitType")).getAttribute("bedrooms"))
				.e("DesiredRent", money(card.mQuotedRent)).e("ExpectedMoveInDate", card.mMoveIn == null ? "" : card.mMoveIn.format(OUT_DATE))
				.e("LeaseTerm", card.mLeaseTerm).e("QuotedRent", money(card.mQuotedRent)).e("Agent", card.mAgent)
				.e("Source", card.mSource).e("Approved", card.mApproved).o("RentableItemTypes");
		for (Map.Entry<String, Integer> type : card.mItemQuantities.entrySet())
		{
			x.o("RentableItemType").e("RentableItemTypeCode", type.getKey()).e("Quantity", type.getValue()).o("RentableItems");
			for (String item : card.mItems.getOrDefault(type.getKey(), new ArrayList<String>()))
			{
				x.e("RentableItemCode", item);
			}
			x.c().c();
		}
		x.c().o("Applicant").e("Type", "Prospect").e("ProspectCode", card.mMain.mCode).e("ResidentCode", "").c().o("Occupants");
		for (Person occupant : card.mOccupants)
		{
			x.o("Occupant").e("Type", occupant.mRelationship).e("ProspectCode", occupant.mCode).e("ResidentCode", "").c();
		}
		x.c().c();
	}

	private void applicationInfo(Person person, Xml x)
	{
		x.o("Application").e("ProspectCode", person.mCode);
		for (String field : APPLICATION_FIELDS)
		{
			String value = person.f(field);
			x.e(field.equals("ssn") ? "SSN" : capital(field), field.endsWith("Date") || field.endsWith("From") || field.equals("dateOfBirth")
					? value.replace('-', '/') : value);
		}
		x.e("IncludedInScreening", person.mScreened).e("ScreeningDecision", person.mDecision);
		list(x, "Pets", "Pet", person.mPets, PET_FIELDS);
		list(x, "Vehicles", "Vehicle", person.mVehicles, VEHICLE_FIELDS).c();
	}

	private static Xml list(Xml x, String container, String item, List<Map<String, String>> rows, String[] fields)
	{
		x.o(container);
		for (Map<String, String> row : rows)
		{
			x.o(item);
			for (String field : fields)
			{
				x.e(capital(field), row.getOrDefault(field, ""));
			}
			x.c();
		}
		return x.c();
	}

	/** Creates the guest card (walk-in: no prospect code yet) or updates it, with its occupants' prospects. */
	private Household saveGuestCard(Map<String, String> p)
	{
		Element property = property(p);
		need(p, "firstName");
		need(p, "lastName");
		Person main = s(p, "prospectCode").isEmpty() ? mStore.newProspect(property.getAttribute("code")) : person(p);
		Household card = main.mHousehold;
		if (card.mMain != main)
		{
			throw new Fail(INVALID_PARAMETER, "Prospect '" + main.mCode + "' is an occupant; save the main applicant's guest card.");
		}
		copy(p, "", main);
		card.mAgent = s(p, "agent");
		card.mSource = s(p, "source");
		card.mUnitCode = s(p, "unitCode");
		card.mMoveIn = s(p, "moveInDate").isEmpty() ? null : LocalDate.parse(s(p, "moveInDate"), IN_DATE);
		card.mLeaseTerm = (int) Store.toDouble(s(p, "leaseTerm"));
		card.mQuotedRent = Store.toDouble(s(p, "quotedRent"));
		if (!card.mUnitCode.isEmpty())
		{
			Double price = mStore.price(property, unit(property, card.mUnitCode), card.mLeaseTerm, card.mMoveIn);
			card.mQuotedRent = price != null ? price : card.mQuotedRent;
		}
		card.mItemQuantities.clear();
		card.mItems.clear();
		for (int t = 1; t <= Store.toDouble(s(p, "rentableItemTypeCount")); t++)
		{
			String prefix = "rentableItemType" + t + "_", typeCode = s(p, prefix + "code");
			Element type = Store.find(property, "itemType", typeCode);
			if (type == null)
			{
				throw new Fail(INVALID_PARAMETER, "Unknown rentable item type '" + typeCode + "'.");
			}
			card.mItemQuantities.put(typeCode, (int) Store.toDouble(s(p, prefix + "quantity")));
			for (int m = 0; m < Store.toDouble(s(p, prefix + "itemCount")); m++)
			{
				String itemCode = s(p, prefix + "item" + m + "_code");
				Element item = Store.find(type, "item", itemCode);
				if (item == null || itemHolder(itemCode, card) != null)
				{
					throw new Fail(VALIDATION, item == null ? "Unknown rentable item '" + itemCode + "'."
							: item.getAttribute("description") + " is reserved for another prospect.");
				}
				card.mItems.computeIfAbsent(typeCode, k -> new ArrayList<String>()).add(itemCode);
			}
		}
		rows(p, "pet", "petCount", PET_FIELDS, main.mPets);
		rows(p, "vehicle", "vehicleCount", VEHICLE_FIELDS, main.mVehicles);
		card.mOccupants.clear();
		for (int i = 1; i <= Store.toDouble(s(p, "occupantCount")); i++)
		{
			String prefix = "occupant" + i + "_", code = s(p, prefix + "prospectCode").toLowerCase(Locale.US);
			Person occupant = code.isEmpty() ? mStore.newProspect(main.mPropertyCode) : mStore.mPeople.get(code);
			if (occupant == null)
			{
				throw new Fail(INVALID_PARAMETER, "Unknown occupant prospect code '" + code + "'.");
			}
			occupant.mHousehold = card;
			occupant.mPropertyCode = main.mPropertyCode;
			String relationship = s(p, prefix + "relationship").toLowerCase(Locale.US);
			occupant.mRelationship = relationship.contains("roommate") ? "Roommate" : relationship.contains("spouse") ? "Spouse"
					: relationship.contains("guarantor") ? "Guarantor" : "Other";
			copy(p, prefix, occupant);
			card.mOccupants.add(occupant);
		}
		return card;
	}

	private static void copy(Map<String, String> p, String prefix, Person person)
	{
		for (String field : APPLICATION_FIELDS)
		{
			if (p.containsKey(prefix + field))
			{
				person.mFields.put(field, s(p, prefix + field));
			}
		}
	}

	/** Numbered groups (pet1_petType ...); numbers with no fields (vehicles without a year) are skipped. */
	private static void rows(Map<String, String> p, String prefix, String countField, String[] fields, List<Map<String, String>> rows)
	{
		rows.clear();
		for (int i = 1; i <= Store.toDouble(s(p, countField)); i++)
		{
			Map<String, String> row = new HashMap<String, String>();
			for (String field : fields)
			{
				if (p.containsKey(prefix + i + "_" + field))
				{
					row.put(field, s(p, prefix + i + "_" + field));
				}
			}
			if (!row.isEmpty())
			{
				rows.add(row);
			}
		}
	}

	// ---- fees, payments, screening ----

	private void applicationFees(Household card, Xml x)
	{
		x.o("ApplicationFees");
		for (Fee fee : mStore.fees(card))
		{
			Payment paid = fee.mPaid;
			x.o("ApplicationFee").e("Description", fee.mDescription).e("Amount", money(fee.mAmount)).e("AmountPaid", money(paid == null ? 0 : fee.mAmount))
					.e("PaymentStatus", paid == null ? "Unpaid" : "Paid").e("PaymentConfirmationNumber", paid == null ? "" : paid.mConfirmation)
					.e("PaymentDate", paid == null ? "" : paid.mDate.format(OUT_DATE_TIME))
					.e("IsConvenienceFee", !fee.mPaymentType.isEmpty()).e("ConvenienceFeePaymentType", fee.mPaymentType).c();
		}
		x.c();
	}

	private void applicantScreening(Household card, Xml x)
	{
		if (mStore.due(card, "") > 0)
		{
			throw new Fail(VALIDATION, "The application fees are not paid yet.");
		}
		mStore.screen(card);
		x.o("ScreeningResults");
		for (Person person : card.people())
		{
			x.o("ScreeningResult").e("ProspectCode", person.mCode).e("IncludedInScreening", person.mScreened)
					.e("ScreeningDecision", person.mDecision).c();
		}
		x.c();
	}

	private void saveBankPayment(Household card, Map<String, String> p)
	{
		need(p, "accountName");
		if (!s(p, "routingNumber").matches("\\d{9}") || !s(p, "accountNumber").matches("\\d{4,17}"))
		{
			throw new Fail(VALIDATION, "The routing or account number is not valid.");
		}
		if (mStore.due(card, "BankAccount") <= 0)
		{
			throw new Fail(VALIDATION, "Nothing is due.");
		}
		Payment payment = mStore.pay(card, "BankAccount");
		mStore.mail(card.mMain.f("email"), "Payment received", "We received your payment (confirmation " + payment.mConfirmation + ").");
	}

	private void creditCardPaymentService(Household card, Xml x)
	{
		if (mStore.due(card, "CreditCard") <= 0)
		{
			throw new Fail(VALIDATION, "Nothing is due.");
		}
		x.cdata("CreditCardPaymentServiceHTML", cardPaymentPage(card.mMain.mCode)).e("PostBackURL", mBaseUrl + "/pages/cardpayment");
	}

	/** The payment page (also shown by GET /pages/cardpayment). */
	String cardPaymentPage(String prospectCode)
	{
		Person person = mStore.mPeople.get(prospectCode.toLowerCase(Locale.US));
		String due = person == null ? "" : "<p>Amount due: $" + money(mStore.due(person.mHousehold, "CreditCard")) + "</p>";
		return html("Card payment", due + "<form method=\"post\" action=\"" + mBaseUrl + "/pages/cardpayment\">"
				+ "<input type=\"hidden\" name=\"prospectCode\" value=\"" + Xml.escape(prospectCode) + "\">"
				+ "<p>Name on card<br><input name=\"cardName\"></p><p>Card number<br><input name=\"cardNumber\"></p>"
				+ "<p>Expires (MM/YY)<br><input name=\"expiry\"></p><p>Security code<br><input name=\"cvv\"></p>"
				+ "<input type=\"submit\" value=\"Pay\"></form>");
	}

	/**
	 * Card-processor stand-in: declines unless a test set it to approve. The result page carries the hidden field
	 * the kiosk reads after every page load and posts back with CreditCardPaymentResponse: "id:Approved:confirmation".
	 */
	synchronized String cardProcessor(Map<String, String> p)
	{
		Person person = mStore.mPeople.get(s(p, "prospectCode").toLowerCase(Locale.US));
		if (person == null)
		{
			return html("Card payment", "<p>Unknown prospect.</p>");
		}
		CardPayment payment = new CardPayment();
		payment.mId = mStore.mNextId++;
		payment.mHousehold = person.mHousehold;
		payment.mApproved = mStore.mCardApproved && mStore.due(person.mHousehold, "CreditCard") > 0;
		payment.mConfirmation = payment.mApproved ? mStore.mNextConfirmation++ : 0;
		mStore.mCardPayments.put(payment.mId, payment);
		String message = payment.mId + ":" + (payment.mApproved ? "Approved" : "Declined") + ":" + payment.mConfirmation;
		return html("Card payment", "<p>" + (payment.mApproved ? "Payment approved." : "The card was declined.") + "</p>"
				+ "<input type=\"hidden\" id=\"LeasingKioskCreditCardPaymentServiceResponseMessage\" value=\"" + message + "\">");
	}

	/** Applies an approved card result to the fees once; the kiosk usually posts the same result twice. */
	private void creditCardPaymentResponse(String message)
	{
		CardPayment payment = mStore.mCardPayments.get((int) Store.toDouble(message.split(":")[0]));
		if (payment == null || !message.equals(payment.mId + ":" + (payment.mApproved ? "Approved" : "Declined") + ":" + payment.mConfirmation))
		{
			throw new Fail(INVALID_PARAMETER, "Unknown card payment result.");
		}
		if (!payment.mApproved)
		{
			throw new Fail(VALIDATION, "The card was declined.");
		}
		if (!payment.mApplied)
		{
			payment.mApplied = true;
			mStore.pay(payment.mHousehold, "CreditCard").mConfirmation = payment.mConfirmation;
			mStore.mail(payment.mHousehold.mMain.f("email"), "Payment received", "We received your card payment (confirmation "
					+ payment.mConfirmation + ").");
		}
	}

	// ---- lease renderer stand-in ----

	/** Three pages: page 3 (terms) has no signing spot, so the pager can drop page 1 while page 3 shows. */
	private static final String[] PAGE_COLORS = { "f4f1e8", "eef2f7", "f1eef4" };

	private void leaseDocImages(Household card, Xml x)
	{
		if (!card.mApproved)
		{
			throw new Fail(VALIDATION, "The application is not approved yet.");
		}
		x.o("LeaseDocImages");
		for (int page = 1; page <= PAGE_COLORS.length; page++)
		{
			try
			{
				x.o("LeaseDocImage").e("PageNumber", page)
						.e("ImageData", Base64.getEncoder().encodeToString(Store.png(612, 792, PAGE_COLORS[page - 1]))).c();
			}
			catch (Exception e)
			{
				throw new Fail(APPLICATION, "The lease could not be rendered: " + e);
			}
		}
		x.c();
	}

	/** Initials on page 1 and a signature with its date on page 2 for every adult of the household, one row each. */
	private void signatureTokens(Household card, Xml x)
	{
		x.o("SignatureTokens");
		List<Person> signers = card.mLeaseSaved ? new ArrayList<Person>() : card.people();
		for (int i = 0; i < signers.size(); i++)
		{
			int id = signers.get(i).mId * 10;
			token(x, id + 1, "Initials", 1, 500, 40 + 36 * i, 60, 24);
			token(x, id + 2, "Signature", 2, 72, 400 - 60 * i, 180, 36);
			token(x, id + 3, "SignDate", 2, 300, 400 - 60 * i, 100, 24);
		}
		x.c();
	}

	private static void token(Xml x, int hmy, String type, int page, int left, int top, int width, int height)
	{
		x.o("SignatureToken").e("Hmy", hmy).e("TokenType", type).e("PageNumber", page).e("Left", left).e("Top", top)
				.e("Width", width).e("Height", height).c();
	}

	private static void saveSignature(Person person, Map<String, String> p)
	{
		try
		{
			Base64.getMimeDecoder().decode(need(p, "signatureData"));
			Base64.getMimeDecoder().decode(need(p, "initialsData"));
		}
		catch (IllegalArgumentException e)
		{
			throw new Fail(VALIDATION, "The signature images are not valid.");
		}
		person.mSignature = s(p, "signatureData").replaceAll("\\s", "");
		person.mInitials = s(p, "initialsData").replaceAll("\\s", "");
	}

	private void saveLeaseDoc(Person person)
	{
		Household card = person.mHousehold;
		if (!card.mApproved || person.mSignature.isEmpty())
		{
			throw new Fail(VALIDATION, card.mApproved ? "Sign the lease first." : "The application is not approved yet.");
		}
		card.mLeaseSaved = true;
		mStore.mail(card.mMain.f("email"), "Your lease", "Hello " + card.mMain.name() + ",\nyour signed lease for unit "
				+ card.mUnitCode + " (" + card.mLeaseTerm + " months from " + (card.mMoveIn == null ? "" : card.mMoveIn.format(OUT_DATE))
				+ ", $" + money(card.mQuotedRent) + " a month) is attached.");
	}

	// ---- pages and helpers ----

	String infoPage(String path)
	{
		Element property = mStore.first("property");
		return path.contains("terms") ? html("Terms and conditions", "<p>By submitting an application you allow "
				+ Xml.escape(property.getAttribute("name")) + " to check the information you give, including a credit and "
				+ "background screening. Application fees are not refundable.</p>")
				: html(property.getAttribute("name"), "<p>" + Xml.escape(property.getAttribute("description")) + "</p>");
	}

	private static String html(String title, String body)
	{
		return "<html><head><meta charset=\"utf-8\"><title>" + Xml.escape(title) + "</title></head>"
				+ "<body style=\"font-family:sans-serif\"><h2>" + Xml.escape(title) + "</h2>" + body + "</body></html>";
	}

	static String money(double amount)
	{
		return String.format(Locale.US, "%.2f", amount);
	}

	private static String capital(String name)
	{
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/** A small XML writer: o opens, c closes the last opened element, e writes one text element. */
	static final class Xml
	{
		private final StringBuilder mText = new StringBuilder();
		private final Deque<String> mOpen = new ArrayDeque<String>();

		Xml o(String name)
		{
			mText.append('<').append(name).append('>');
			mOpen.push(name);
			return this;
		}

		Xml c()
		{
			mText.append("</").append(mOpen.pop()).append('>');
			return this;
		}

		Xml e(String name, Object value)
		{
			mText.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
			return this;
		}

		Xml cdata(String name, String value)
		{
			mText.append('<').append(name).append("><![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>")).append("]]></").append(name).append('>');
			return this;
		}

		static String escape(String value)
		{
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		@Override
		public String toString()
		{
			return mText.toString();
		}
	}
}
