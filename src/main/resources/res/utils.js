// Posts the text of the search field to /api and lists each player found: name, UUID, online state.
document.getElementById("search-form").addEventListener("submit", async event => {
    event.preventDefault();
    const response = await fetch("/api", {
        method: "POST",
        headers: {"Content-Type": "application/x-www-form-urlencoded"},
        body: new URLSearchParams({action: "search", search: document.getElementById("search").value})
    });
    const answer = await response.json();
    const rows = document.getElementById("players");
    rows.replaceChildren();
    for (const player of answer.players || []) {
        const row = rows.insertRow();
        for (const value of [player.playername, player.playeruuid, player.online ? "online" : "offline"]) {
            row.insertCell().textContent = value;
        }
    }
});
