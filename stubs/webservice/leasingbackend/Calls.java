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

/**
 * Answers kiosk web-service requests as XML: answer checks the interface login, database and any
 * guest account or property code against Store, then call dispatches on requestType to a handler
 * that writes elements into an Xml writer. Any RuntimeException discards the partial reply and
 * yields only the error block, coded from Fail or as APPLICATION, with a counted log id. Handlers
 * read and change the people, households, accounts and card payments held by Store. cardProcessor
 * records a CardPayment whose exact "id:result:confirmation" string creditCardPaymentResponse must
 * later receive before the fees are paid.
 */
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
			String type = param(p, "requestType");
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
		x.element("ErrorCode", code).element("ErrorMessage", message).element("ErrorLogId", logId);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response>" + x + "</Response>\n";
	}

	private void checkLogins(Map<String, String> p, String type)
	{
		Element login = mStore.first("interfaceLogin"), database = mStore.first("database");
		if (!param(p, "interfaceUsername").equalsIgnoreCase(login.getAttribute("user"))
				|| !param(p, "interfacePassword").equals(login.getAttribute("password")))
		{
			throw new Fail(LOGIN, "Invalid interface username or password.");
		}
		if (!param(p, "server").equalsIgnoreCase(database.getAttribute("server"))
				|| !param(p, "database").equalsIgnoreCase(database.getAttribute("name"))
				|| !param(p, "databasePlatform").equalsIgnoreCase(database.getAttribute("platform")))
		{
			throw new Fail(INVALID_PARAMETER, "Unknown database '" + param(p, "database") + "' on server '" + param(p, "server") + "'.");
		}
		if (param(p, "guestEmail").length() > 0 && param(p, "guestPassword").length() > 0) // a walk-in (guest card) has no password
		{
			account(param(p, "guestEmail"), param(p, "guestPassword"));
		}
		if (param(p, "propertyCode").length() > 0)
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
			x.open("InterfaceUser").element("InterfaceUserId", mStore.first("interfaceLogin").getAttribute("id"))
					.element("Code", mStore.first("interfaceLogin").getAttribute("code")).close();
			x.open("SupportedVersions").element("Version", "1.0.0").close();
			return;
		case "PropertyList":
			x.open("Properties");
			for (Element property : Store.kids(mStore.mRoot, "property"))
			{
				address(x.open("Property"), property).close();
			}
			x.close();
			return;
		case "PropertyInfo": propertyInfo(property(p), x); return;
		case "GuestLogin": guestLogin(account(param(p, "guestEmail"), param(p, "guestPassword")), x); return;
		case "ProspectInfo": prospectInfo(person(p), x); return;
		case "Register": register(p, x); return;
		case "GetSecurityQuestion":
			x.element("SecurityQuestion", accountByEmail(param(p, "email")).mQuestion);
			return;
		case "VerifySecurityQuestion": verifySecurityQuestion(p); return;
		case "GuestCardInfo": guestCardInfo(person(p).mHousehold, x); return;
		case "ApplicationInfo": applicationInfo(person(p), x); return;
		case "RentableItemTypeList": rentableItemTypes(property(p), x); return;
		case "UnitAvailability": unitAvailability(property(p), param(p, "unitCode"), x); return;
		case "UnitPricing": unitPricing(property(p), unit(property(p), param(p, "unitCode")), x); return;
		case "SaveGuestCardApplication": x.element("ProspectCode", saveGuestCard(p).mMain.mCode); return;
		case "ApplicationFeeList": applicationFees(person(p).mHousehold, x); return;
		case "ApplicantScreening": applicantScreening(person(p).mHousehold, x); return;
		case "SaveBankPaymentInfo": saveBankPayment(person(p).mHousehold, p); return;
		case "CreditCardPaymentService": creditCardPaymentService(person(p).mHousehold, x); return;
		case "CreditCardPaymentResponse": creditCardPaymentResponse(param(p, "responseMessage")); return;
		case "LeaseDocImageList": leaseDocImages(person(p).mHousehold, x); return;
		case "LeaseDocSignatureTokenList": signatureTokens(person(p).mHousehold, x); return;
		case "LeaseDocSignature":
			x.element("SignatureData", person(p).mSignature).element("InitialsData", person(p).mInitials);
			return;
		case "SaveLeaseDocSignature": saveSignature(person(p), p); return;
		case "SaveLeaseDoc": saveLeaseDoc(person(p)); return;
		default: throw new Fail(INVALID_PARAMETER, "Unknown requestType '" + type + "'.");
		}
	}

	// ---- lookups ----

	static String param(Map<String, String> p, String name)
	{
		return p.getOrDefault(name, "");
	}

	private static String need(Map<String, String> p, String name)
	{
		if (param(p, name).isEmpty())
		{
			throw new Fail(VALIDATION, "The field '" + name + "' is required.");
		}
		return param(p, name);
	}

	private Element property(Map<String, String> p)
	{
		Element property = mStore.property(need(p, "propertyCode"));
		if (property == null)
		{
			throw new Fail(INVALID_PARAMETER, "Unknown property code '" + param(p, "propertyCode") + "'.");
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
			throw new Fail(INVALID_PARAMETER, "Unknown prospect code '" + param(p, "prospectCode") + "'.");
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
		x.element("Hmy", property.getAttribute("hmy")).element("Code", property.getAttribute("code")).element("Name", property.getAttribute("name"));
		for (String field : new String[] { "AddressLine1", "AddressLine2", "City", "State", "ZipCode" })
		{
			x.element(field, property.getAttribute(Character.toLowerCase(field.charAt(0)) + field.substring(1)));
		}
		return x;
	}

	private void propertyInfo(Element property, Xml x)
	{
		address(x.open("Property"), property).element("LeaseTermMin", property.getAttribute("leaseTermMin"))
				.element("LeaseTermNormal", property.getAttribute("leaseTermNormal")).element("Description", property.getAttribute("description"))
				.element("HomepageURL", mBaseUrl + "/").element("BrochureURL", mBaseUrl + "/brochure").element("MapURL", mBaseUrl + "/map")
				.element("SiteMapImageURL", image(Store.kids(property, "sitemap").get(0)));
		images(x, property);
		x.open("Agents");
		for (Element agent : Store.kids(property, "agent"))
		{
			x.element("Agent", agent.getTextContent());
		}
		x.close().open("Sources");
		for (Element source : Store.kids(property, "source"))
		{
			x.element("Source", source.getTextContent());
		}
		x.close();
		amenities(x, property).close();
	}

	private String image(Element image)
	{
		return mBaseUrl + "/images/" + image.getAttribute("name") + ".png";
	}

	private Xml images(Xml x, Element owner)
	{
		x.open("Images");
		for (Element image : Store.kids(owner, "image"))
		{
			x.open("Image").element("ImageURL", image(image)).element("ImageData", "").close();
		}
		return x.close();
	}

	private static Xml amenities(Xml x, Element owner)
	{
		x.open("Amenities");
		for (Element amenity : Store.kids(owner, "amenity"))
		{
			x.element("Amenity", amenity.getTextContent());
		}
		return x.close();
	}

	private void unitAvailability(Element property, String unitCode, Xml x)
	{
		x.open("UnitTypes");
		for (Element type : Store.kids(property, "unitType"))
		{
			x.open("UnitType").element("Code", type.getAttribute("code")).element("Name", type.getAttribute("name"))
					.element("Bedrooms", type.getAttribute("bedrooms")).element("Bathrooms", type.getAttribute("bathrooms")).open("UnitTypeConcessions");
			for (Element concession : Store.kids(type, "concession"))
			{
				x.open("UnitTypeConcession").element("Description", concession.getAttribute("description"))
						.element("Value", money(Store.num(concession, "value"))).element("Term", concession.getAttribute("term")).close();
			}
			x.close().close();
		}
		x.close().open("Units");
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
			x.open("Unit").element("Code", unit.getAttribute("code")).element("UnitTypeCode", unit.getAttribute("unitType"))
					.element("Bedrooms", type.getAttribute("bedrooms")).element("Bathrooms", type.getAttribute("bathrooms"))
					.element("SquareFeetMin", unit.getAttribute("sqftMin")).element("SquareFeetMax", unit.getAttribute("sqftMax"))
					.element("MarketRent", money(Store.num(unit, "marketRent"))).element("OccupancyStatus", unit.getAttribute("occupancy"))
					.element("LeasedStatus", leasedTo != null ? "Leased" : unit.getAttribute("leased"))
					.element("EffectiveRentMin", money(min)).element("EffectiveRentMax", money(max))
					.element("Deposit", money(Store.num(unit, "deposit"))).element("VacateDate", mStore.day(unit, "vacateDay").format(OUT_DATE))
					.element("VacancyClass", unit.getAttribute("vacancyClass")).element("MadeReadyDate", mStore.day(unit, "readyDay").format(OUT_DATE))
					.element("IsWaitList", unit.getAttribute("waitList")).element("OriginX", unit.getAttribute("x"))
					.element("OriginY", unit.getAttribute("y"));
			images(amenities(x, unit), unit).close();
		}
		x.close();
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
		x.open("UnitPricingMatrix");
		for (Price price : mStore.prices(property, unit))
		{
			x.open("UnitPricing").element("LeaseTerm", price.mTerm).element("StartDate", price.mStart.format(OUT_DATE))
					.element("EndDate", price.mEnd.format(OUT_DATE)).element("Rent", money(price.mRent)).close();
		}
		x.close();
	}

	private void rentableItemTypes(Element property, Xml x)
	{
		x.open("RentableItemTypes");
		for (Element type : Store.kids(property, "itemType"))
		{
			x.open("RentableItemType").element("Code", type.getAttribute("code")).element("Description", type.getAttribute("description"))
					.element("Rent", money(Store.num(type, "rent"))).element("IsServiceCharge", type.getAttribute("serviceCharge")).open("RentableItems");
			for (Element item : Store.kids(type, "item"))
			{
				Household holder = itemHolder(item.getAttribute("code"), null);
				x.open("RentableItem").element("Code", item.getAttribute("code")).element("Description", item.getAttribute("description"))
						.element("Rent", money(Store.num(item, "rent")))
						.element("ReservedUntil", holder == null ? "" : reservedUntil(holder).format(OUT_DATE))
						.element("ReservedForProspect", holder == null ? "" : holder.mMain.mCode).close();
			}
			x.close().close();
		}
		x.close();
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
		x.open("GuestUser").element("GuestUserId", account.mId).element("FirstName", person.field("firstName"))
				.element("LastName", person.field("lastName"))
				.element("Phone", person.field("phone")).element("Email", account.mEmail).element("PropertyCode", person.mPropertyCode)
				.element("ProspectCode", person.mCode).close();
		x.open("SupportedVersions").element("Version", "1.0.0").close();
	}

	private void prospectInfo(Person person, Xml x)
	{
		x.open("Prospect").element("ProspectCode", person.mCode).element("FirstName", person.field("firstName"))
				.element("LastName", person.field("lastName"))
				.element("Phone", person.field("phone")).element("Email", person.field("email")).element("PropertyCode", person.mPropertyCode)
				.element("GuestUserId", person.mAccount == null ? 0 : person.mAccount.mId)
				.element("GuestEmail", person.mAccount == null ? "" : person.mAccount.mEmail).close();
	}

	private void register(Map<String, String> p, Xml x)
	{
		for (String field : new String[] { "firstName", "lastName", "email", "password", "securityQuestion", "securityAnswer" })
		{
			need(p, field);
		}
		if (mStore.mAccounts.containsKey(param(p, "email").toLowerCase(Locale.US)))
		{
			throw new Fail(VALIDATION, "A guest account with the e-mail '" + param(p, "email") + "' already exists.");
		}
		Person person;
		if (param(p, "prospectCode").isEmpty())
		{
			String propertyCode = param(p, "propertyCode").isEmpty() ? mStore.first("property").getAttribute("code") : param(p, "propertyCode");
			person = mStore.newProspect(propertyCode);
		}
		else if ((person = person(p)).mAccount != null)
		{
			throw new Fail(VALIDATION, "This prospect already has a guest account.");
		}
		for (String field : new String[] { "firstName", "lastName", "phone", "email" })
		{
			person.mFields.put(field, param(p, field));
		}
		Account account = mStore.newAccount(person, param(p, "email"), param(p, "password"), param(p, "securityQuestion"), param(p, "securityAnswer"));
		x.open("GuestUser").element("Hmy", account.mId).element("PropertyCode", person.mPropertyCode).element("ProspectCode", person.mCode).close();
		x.open("SupportedVersions").element("Version", "1.0.0").close();
	}

	/** Checks the answer for the account of the e-mail sent; a right answer records the password-reset mail. */
	private void verifySecurityQuestion(Map<String, String> p)
	{
		Account account = accountByEmail(need(p, "email"));
		if (!account.mAnswer.trim().equalsIgnoreCase(param(p, "securityAnswer")))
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
		x.open("GuestCard").element("PropertyCode", card.mMain.mPropertyCode).element("SelectedUnitCode", card.mUnitCode)
				.element("DesiredBedrooms", unit == null ? "0" : Store.find(mStore.property(card.mMain.mPropertyCode), "unitType",
						unit.getAttribute("unitType")).getAttribute("bedrooms"))
				.element("DesiredRent", money(card.mQuotedRent)).element("ExpectedMoveInDate", card.mMoveIn == null ? "" : card.mMoveIn.format(OUT_DATE))
				.element("LeaseTerm", card.mLeaseTerm).element("QuotedRent", money(card.mQuotedRent)).element("Agent", card.mAgent)
				.element("Source", card.mSource).element("Approved", card.mApproved).open("RentableItemTypes");
		for (Map.Entry<String, Integer> type : card.mItemQuantities.entrySet())
		{
			x.open("RentableItemType").element("RentableItemTypeCode", type.getKey()).element("Quantity", type.getValue()).open("RentableItems");
			for (String item : card.mItems.getOrDefault(type.getKey(), new ArrayList<String>()))
			{
				x.element("RentableItemCode", item);
			}
			x.close().close();
		}
		x.close().open("Applicant").element("Type", "Prospect").element("ProspectCode", card.mMain.mCode).element("ResidentCode", "").close()
				.open("Occupants");
		for (Person occupant : card.mOccupants)
		{
			x.open("Occupant").element("Type", occupant.mRelationship).element("ProspectCode", occupant.mCode).element("ResidentCode", "").close();
		}
		x.close().close();
	}

	private void applicationInfo(Person person, Xml x)
	{
		x.open("Application").element("ProspectCode", person.mCode);
		for (String field : APPLICATION_FIELDS)
		{
			String value = person.field(field);
			x.element(field.equals("ssn") ? "SSN" : capital(field), field.endsWith("Date") || field.endsWith("From") || field.equals("dateOfBirth")
					? value.replace('-', '/') : value);
		}
		x.element("IncludedInScreening", person.mScreened).element("ScreeningDecision", person.mDecision);
		list(x, "Pets", "Pet", person.mPets, PET_FIELDS);
		list(x, "Vehicles", "Vehicle", person.mVehicles, VEHICLE_FIELDS).close();
	}

	private static Xml list(Xml x, String container, String item, List<Map<String, String>> rows, String[] fields)
	{
		x.open(container);
		for (Map<String, String> row : rows)
		{
			x.open(item);
			for (String field : fields)
			{
				x.element(capital(field), row.getOrDefault(field, ""));
			}
			x.close();
		}
		return x.close();
	}

	/** Creates the guest card (walk-in: no prospect code yet) or updates it, with its occupants' prospects. */
	private Household saveGuestCard(Map<String, String> p)
	{
		Element property = property(p);
		need(p, "firstName");
		need(p, "lastName");
		Person main = param(p, "prospectCode").isEmpty() ? mStore.newProspect(property.getAttribute("code")) : person(p);
		Household card = main.mHousehold;
		if (card.mMain != main)
		{
			throw new Fail(INVALID_PARAMETER, "Prospect '" + main.mCode + "' is an occupant; save the main applicant's guest card.");
		}
		copy(p, "", main);
		card.mAgent = param(p, "agent");
		card.mSource = param(p, "source");
		card.mUnitCode = param(p, "unitCode");
		card.mMoveIn = param(p, "moveInDate").isEmpty() ? null : LocalDate.parse(param(p, "moveInDate"), IN_DATE);
		card.mLeaseTerm = (int) Store.toDouble(param(p, "leaseTerm"));
		card.mQuotedRent = Store.toDouble(param(p, "quotedRent"));
		if (!card.mUnitCode.isEmpty())
		{
			Double price = mStore.price(property, unit(property, card.mUnitCode), card.mLeaseTerm, card.mMoveIn);
			card.mQuotedRent = price != null ? price : card.mQuotedRent;
		}
		card.mItemQuantities.clear();
		card.mItems.clear();
		for (int t = 1; t <= Store.toDouble(param(p, "rentableItemTypeCount")); t++)
		{
			String prefix = "rentableItemType" + t + "_", typeCode = param(p, prefix + "code");
			Element type = Store.find(property, "itemType", typeCode);
			if (type == null)
			{
				throw new Fail(INVALID_PARAMETER, "Unknown rentable item type '" + typeCode + "'.");
			}
			card.mItemQuantities.put(typeCode, (int) Store.toDouble(param(p, prefix + "quantity")));
			for (int m = 0; m < Store.toDouble(param(p, prefix + "itemCount")); m++)
			{
				String itemCode = param(p, prefix + "item" + m + "_code");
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
		for (int i = 1; i <= Store.toDouble(param(p, "occupantCount")); i++)
		{
			String prefix = "occupant" + i + "_", code = param(p, prefix + "prospectCode").toLowerCase(Locale.US);
			Person occupant = code.isEmpty() ? mStore.newProspect(main.mPropertyCode) : mStore.mPeople.get(code);
			if (occupant == null)
			{
				throw new Fail(INVALID_PARAMETER, "Unknown occupant prospect code '" + code + "'.");
			}
			occupant.mHousehold = card;
			occupant.mPropertyCode = main.mPropertyCode;
			String relationship = param(p, prefix + "relationship").toLowerCase(Locale.US);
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
				person.mFields.put(field, param(p, prefix + field));
			}
		}
	}

	/** Numbered groups (pet1_petType ...); numbers with no fields (vehicles without a year) are skipped. */
	private static void rows(Map<String, String> p, String prefix, String countField, String[] fields, List<Map<String, String>> rows)
	{
		rows.clear();
		for (int i = 1; i <= Store.toDouble(param(p, countField)); i++)
		{
			Map<String, String> row = new HashMap<String, String>();
			for (String field : fields)
			{
				if (p.containsKey(prefix + i + "_" + field))
				{
					row.put(field, param(p, prefix + i + "_" + field));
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
		x.open("ApplicationFees");
		for (Fee fee : mStore.fees(card))
		{
			Payment paid = fee.mPaid;
			x.open("ApplicationFee").element("Description", fee.mDescription).element("Amount", money(fee.mAmount))
					.element("AmountPaid", money(paid == null ? 0 : fee.mAmount))
					.element("PaymentStatus", paid == null ? "Unpaid" : "Paid")
					.element("PaymentConfirmationNumber", paid == null ? "" : paid.mConfirmation)
					.element("PaymentDate", paid == null ? "" : paid.mDate.format(OUT_DATE_TIME))
					.element("IsConvenienceFee", !fee.mPaymentType.isEmpty()).element("ConvenienceFeePaymentType", fee.mPaymentType).close();
		}
		x.close();
	}

	private void applicantScreening(Household card, Xml x)
	{
		if (mStore.due(card, "") > 0)
		{
			throw new Fail(VALIDATION, "The application fees are not paid yet.");
		}
		mStore.screen(card);
		x.open("ScreeningResults");
		for (Person person : card.people())
		{
			x.open("ScreeningResult").element("ProspectCode", person.mCode).element("IncludedInScreening", person.mScreened)
					.element("ScreeningDecision", person.mDecision).close();
		}
		x.close();
	}

	private void saveBankPayment(Household card, Map<String, String> p)
	{
		need(p, "accountName");
		if (!param(p, "routingNumber").matches("\\d{9}") || !param(p, "accountNumber").matches("\\d{4,17}"))
		{
			throw new Fail(VALIDATION, "The routing or account number is not valid.");
		}
		if (mStore.due(card, "BankAccount") <= 0)
		{
			throw new Fail(VALIDATION, "Nothing is due.");
		}
		Payment payment = mStore.pay(card, "BankAccount");
		mStore.mail(card.mMain.field("email"), "Payment received", "We received your payment (confirmation " + payment.mConfirmation + ").");
	}

	private void creditCardPaymentService(Household card, Xml x)
	{
		if (mStore.due(card, "CreditCard") <= 0)
		{
			throw new Fail(VALIDATION, "Nothing is due.");
		}
		x.cdata("CreditCardPaymentServiceHTML", cardPaymentPage(card.mMain.mCode)).element("PostBackURL", mBaseUrl + "/pages/cardpayment");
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
		Person person = mStore.mPeople.get(param(p, "prospectCode").toLowerCase(Locale.US));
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
			mStore.mail(payment.mHousehold.mMain.field("email"), "Payment received", "We received your card payment (confirmation "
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
		x.open("LeaseDocImages");
		for (int page = 1; page <= PAGE_COLORS.length; page++)
		{
			try
			{
				x.open("LeaseDocImage").element("PageNumber", page)
						.element("ImageData", Base64.getEncoder().encodeToString(Store.png(612, 792, PAGE_COLORS[page - 1]))).close();
			}
			catch (Exception e)
			{
				throw new Fail(APPLICATION, "The lease could not be rendered: " + e);
			}
		}
		x.close();
	}

	/** Initials on page 1 and a signature with its date on page 2 for every adult of the household, one row each. */
	private void signatureTokens(Household card, Xml x)
	{
		x.open("SignatureTokens");
		List<Person> signers = card.mLeaseSaved ? new ArrayList<Person>() : card.people();
		for (int i = 0; i < signers.size(); i++)
		{
			int id = signers.get(i).mId * 10;
			token(x, id + 1, "Initials", 1, 500, 40 + 36 * i, 60, 24);
			token(x, id + 2, "Signature", 2, 72, 400 - 60 * i, 180, 36);
			token(x, id + 3, "SignDate", 2, 300, 400 - 60 * i, 100, 24);
		}
		x.close();
	}

	private static void token(Xml x, int hmy, String type, int page, int left, int top, int width, int height)
	{
		x.open("SignatureToken").element("Hmy", hmy).element("TokenType", type).element("PageNumber", page).element("Left", left).element("Top", top)
				.element("Width", width).element("Height", height).close();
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
		person.mSignature = param(p, "signatureData").replaceAll("\\s", "");
		person.mInitials = param(p, "initialsData").replaceAll("\\s", "");
	}

	private void saveLeaseDoc(Person person)
	{
		Household card = person.mHousehold;
		if (!card.mApproved || person.mSignature.isEmpty())
		{
			throw new Fail(VALIDATION, card.mApproved ? "Sign the lease first." : "The application is not approved yet.");
		}
		card.mLeaseSaved = true;
		mStore.mail(card.mMain.field("email"), "Your lease", "Hello " + card.mMain.name() + ",\nyour signed lease for unit "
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

	/** A small XML writer: open opens an element, close closes the last opened one, element writes one text element. */
	static final class Xml
	{
		private final StringBuilder mText = new StringBuilder();
		private final Deque<String> mOpen = new ArrayDeque<String>();

		Xml open(String name)
		{
			mText.append('<').append(name).append('>');
			mOpen.push(name);
			return this;
		}

		Xml close()
		{
			mText.append("</").append(mOpen.pop()).append('>');
			return this;
		}

		Xml element(String name, Object value)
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
